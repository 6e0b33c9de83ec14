/*
 * Stand-in for the AppLovin SDK (not served here).
 */
package com.applovin.sdk;

public class AppLovinSdkSettings
{
	private boolean verbose;

	public void setVerboseLogging(boolean verbose)
	{
		this.verbose = verbose;
	}
}
