/*
 * Stand-in for the Unity Ads SDK (not served here): initialization needs nothing here.
 */
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds
{
	private static volatile boolean sInitialized;

	public static void initialize(Activity activity, String gameId, Object listener)
	{
		sInitialized = true;
	}

	public static boolean isInitialized()
	{
		return sInitialized;
	}
}
