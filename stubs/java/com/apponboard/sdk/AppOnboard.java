/*
 * Stand-in for the AppOnboard SDK (not served here): starting it needs nothing here.
 */
package com.apponboard.sdk;

import android.app.Activity;

public class AppOnboard
{
	public static void init(Activity activity, String appId, String[] zoneIds)
	{
	}
}
