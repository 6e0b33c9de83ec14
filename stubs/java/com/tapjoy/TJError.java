/*
 * Stand-in for the Tapjoy SDK (not served here; its service can't be reached).
 */
package com.tapjoy;

public class TJError
{
	public final String message;

	public TJError(int code, String message)
	{
		this.message = message;
	}
}
