/*
 * Stand-in for Singular's attribution SDK (not served here; its service can't be reached). It
 * "sends" each call by writing it to the log (tag "Singular"); calls before init are dropped.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

public class Singular
{
	private static final String TAG = "Singular";

	private static SingularConfig sConfig;

	public static synchronized void init(Context context, SingularConfig config)
	{
		sConfig = config;
		Log.i(TAG, "start key=" + config.apiKey + " logging=" + config.enableLogging);
	}

	public static void revenue(String currency, double amount)
	{
		send("revenue " + amount + " " + currency);
	}

	public static void event(String name)
	{
		send("event " + name);
	}

	public static void onActivityPaused()
	{
		send("pause");
	}

	public static void onActivityResumed()
	{
		send("resume");
	}

	private static synchronized void send(String call)
	{
		if (sConfig == null)
			Log.w(TAG, call + " dropped: Singular not started");
		else
			Log.i(TAG, call);
	}
}
