/*
 * Runs the installer's compiled condition scripts through ScriptRunner, which gives each one a
 * context built from the given map, and checks each result against the running system or the
 * installAsService variable.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.install4j.runtime.installer.helper.ScriptRunner;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConditionScriptsTest
{
	@Test
	void windowsScreenConditionFollowsTheRunningSystem() throws Exception
	{
		// Uses the same os.name prefix test as Util.isWindows.
		boolean windows = System.getProperty("os.name").startsWith("Windows");

		assertEquals(windows, ScriptRunner.run("I4jScript_Internal_26", Map.of()));
	}

	@Test
	void serviceConditionsFollowInstallAsService() throws Exception
	{
		for (String script : new String[] { "I4jScript_Internal_31", "I4jScript_Internal_32" })
		{
			assertEquals(true, ScriptRunner.run(script, Map.of("installAsService", true)));
			assertEquals(false, ScriptRunner.run(script, Map.of("installAsService", false)));
			// An absent variable must throw rather than count as false.
			assertThrows(NullPointerException.class, () -> ScriptRunner.run(script, Map.of()));
			assertThrows(ClassCastException.class, () -> ScriptRunner.run(script, Map.of("installAsService", "yes")));
		}
	}
}
