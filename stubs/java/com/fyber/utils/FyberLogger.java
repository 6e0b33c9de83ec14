/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached).
 */
package com.fyber.utils;

public class FyberLogger
{
	private static volatile boolean sEnabled;

	public static void enableLogging(boolean enabled)
	{
		sEnabled = enabled;
	}
}
