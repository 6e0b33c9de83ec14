/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached). Starting it records the app and its user.
 */
package com.fyber;

import android.app.Activity;

public class Fyber
{
	private static volatile String sAppId;
	private static volatile String sUserId;

	private final String appId;

	private Fyber(String appId)
	{
		this.appId = appId;
	}

	public static Fyber with(String appId, Activity activity)
	{
		return new Fyber(appId);
	}

	public Fyber withSecurityToken(String securityToken)
	{
		return this;
	}

	public Settings start()
	{
		sAppId = appId;
		return new Settings();
	}

	/** The started app's id, or null before start. */
	public static String getAppId()
	{
		return sAppId;
	}

	public static String getUserId()
	{
		return sUserId;
	}

	public static class Settings
	{
		public Settings updateUserId(String userId)
		{
			sUserId = userId;
			return this;
		}
	}
}
