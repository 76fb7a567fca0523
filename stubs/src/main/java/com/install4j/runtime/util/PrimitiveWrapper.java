/*
 * Stand-in for the install4j runtime, which no registry serves: only what the installer's
 * condition scripts call.
 */
package com.install4j.runtime.util;

public final class PrimitiveWrapper
{
	private PrimitiveWrapper()
	{
	}

	public static Boolean wrap(boolean value)
	{
		return Boolean.valueOf(value);
	}
}
