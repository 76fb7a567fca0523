/*
 * Turns stack traces into text, one frame per line ended by the platform line separator, and can
 * print them to standard output between two dashed rules.
 */
package com.smartfoxserver.bitswarm.util;

public final class StackTrace
{ 
	private static final String NEW_LINE = System.getProperty("line.separator");
	
	/**
	 * The trace is captured inside this helper, so its first frames belong to the helper rather
	 * than to the caller.
	 */
	public static String getCurrent()
	{
		return formatStackTrace(Thread.currentThread().getStackTrace());
	}
	
	public static String get(StackTraceElement[] elements)
	{
		return formatStackTrace(elements);
	}

	public static void dumpCurrent()
	{
		System.out.println("+---------------------------------------+");
		System.out.println(getCurrent());
		System.out.println("+---------------------------------------+");
	}
	
	public static void dump(StackTraceElement[] elements)
	{
		System.out.println("+---------------------------------------+");
		System.out.println(get(elements));
		System.out.println("+---------------------------------------+");
	}
	
	private static String formatStackTrace(StackTraceElement[] elements)
	{
		StringBuilder sb = new StringBuilder();
		
		// An empty array yields an empty string, and each frame is written using
		// StackTraceElement's own text form.
		for (StackTraceElement element : elements)
			sb.append(element).append(NEW_LINE);
		
		return sb.toString();
	}
}
