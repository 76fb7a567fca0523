/*
 * Stand-in for the install4j runtime, which no registry serves: only what the installer's
 * condition scripts call.
 */
package com.install4j.api;

public final class Util
{
	private Util()
	{
	}

	/**
	 * True when the running system is Windows.
	 */
	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}
}
