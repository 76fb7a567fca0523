/*
 * Stand-in for the install4j runtime, which no registry serves: only what the installer's
 * condition scripts call.
 */
package com.install4j.runtime.installer.helper;

import com.install4j.api.context.InstallerContext;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: evaluates one script with a context holding the given variables, and no screen
 * or action.
 * Usage: ScriptRunner SCRIPT_CLASS [name=value ...]; true and false become Booleans, as the
 * installer stores a check box.
 */
public final class ScriptRunner
{
	private ScriptRunner()
	{
	}

	public static void main(String[] args)
	{
		Map<String, Object> variables = new HashMap<>();

		for (int i = 1; i < args.length; i++)
		{
			String[] pair = args[i].split("=", 2);
			String value = pair.length > 1 ? pair[1] : "";
			variables.put(pair[0], value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
		}

		try
		{
			System.out.println(args[0] + ": " + run(args[0], variables));
		}
		catch (Exception e)
		{
			System.out.println(args[0] + " threw " + e);
		}
	}

	public static Object run(String scriptClass, Map<String, Object> variables) throws Exception
	{
		Script script = (Script) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
		InstallerContext context = variables::get;

		return script.evaluate(new Object[] { context, null });
	}
}
