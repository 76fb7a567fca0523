/*
 * Reads the installAsService installer variable as a boolean condition; evaluate casts its first
 * two arguments to a context and an action and wraps eval's result as an Object.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_31 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {
        // A null variable throws NullPointerException on unboxing, and a non-Boolean value throws
        // ClassCastException.
        return (java.lang.Boolean) context.getVariable("installAsService");
    }

    protected Object evaluate(Object[] scriptArgs) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArgs[0],
                (com.install4j.api.actions.InstallAction) scriptArgs[1]));
    }
}
