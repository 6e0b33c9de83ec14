/*
 * Stand-in for the AdColony SDK (not served here): keeps the options it is configured with.
 */
package com.adcolony.sdk;

import android.app.Activity;

public class AdColony
{
	private static volatile AdColonyAppOptions sOptions = new AdColonyAppOptions();

	public static void configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds)
	{
		sOptions = options;
	}

	public static void setAppOptions(AdColonyAppOptions options)
	{
		sOptions = options;
	}

	public static AdColonyAppOptions getAppOptions()
	{
		return sOptions;
	}
}
