/*
 * Yields the installAsService installer variable as a true or false condition; evaluate takes the
 * context and action from its argument array and returns eval's boolean wrapped.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_32 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
        // Unboxing to boolean fails with NullPointerException if the variable is unset and with
        // ClassCastException if it holds another type.
        return (java.lang.Boolean) context.getVariable("installAsService");
    }

    protected Object evaluate(Object[] scriptArgs) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArgs[0],
                (com.install4j.api.actions.InstallAction) scriptArgs[1]));
    }
}
