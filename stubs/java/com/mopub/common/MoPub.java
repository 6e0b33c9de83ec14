/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached). Initialization finishes at once; the lifecycle calls need nothing here.
 */
package com.mopub.common;

import android.app.Activity;
import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub
{
	private static volatile PersonalInfoManager sPersonalInfoManager;

	public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener)
	{
		if (sPersonalInfoManager == null)
			sPersonalInfoManager = new PersonalInfoManager();
		if (listener != null)
			listener.onInitializationFinished();
	}

	public static boolean isSdkInitialized()
	{
		return sPersonalInfoManager != null;
	}

	/** Null until the SDK is initialized. */
	public static PersonalInfoManager getPersonalInformationManager()
	{
		return sPersonalInfoManager;
	}

	public static void onCreate(Activity activity)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}
}
