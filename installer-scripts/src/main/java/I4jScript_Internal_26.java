/*
 * Supplies a condition script that is true only on Windows; evaluate takes the context and screen
 * out of its argument array and passes them to eval.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_26 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception {
        return com.install4j.api.Util.isWindows();
    }

    protected Object evaluate(Object[] scriptArgs) throws Exception {
        // PrimitiveWrapper.wrap turns the primitive boolean into the Object that evaluate must
        // return.
        return PrimitiveWrapper.wrap(eval((InstallerContext) scriptArgs[0],
                (com.install4j.api.screens.InstallerScreen) scriptArgs[1]));
    }
}
