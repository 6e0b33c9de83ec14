/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached).
 */
package com.fyber.user;

import android.content.Context;

public class User
{
	public static void setGdprConsent(boolean consent, Context context)
	{
	}
}
