/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached).
 */
package com.fyber.utils;

public class FyberLogger
{
	public static void enableLogging(boolean enabled)
	{
	}
}
