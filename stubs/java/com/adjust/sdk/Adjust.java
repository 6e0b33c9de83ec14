/*
 * Stand-in for Adjust's attribution SDK (not served here; its service can't be reached). It keeps
 * a device id of its own in the app's private preferences, "sends" each event by writing it to the
 * log (tag "Adjust"), and, with no attribution server, attributes the install as organic.
 */
package com.adjust.sdk;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class Adjust
{
	private static final String TAG = "Adjust";

	private static AdjustConfig sConfig;
	private static String sAdid;

	public static synchronized void onCreate(final AdjustConfig config)
	{
		sConfig = config;
		SharedPreferences prefs = config.context.getSharedPreferences("com.adjust.sdk", 0);
		sAdid = prefs.getString("adid", null);
		if (sAdid == null)
		{
			sAdid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("adid", sAdid).apply();
		}
		Log.i(TAG, "start app=" + config.appToken + " environment=" + config.environment + " adid=" + sAdid);
		if (config.attributionListener != null)
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					config.attributionListener.onAttributionChanged(new AdjustAttribution("Organic", "Organic"));
				}
			});
		}
	}

	public static synchronized void trackEvent(AdjustEvent event)
	{
		if (sConfig == null)
		{
			Log.w(TAG, "event " + event.eventToken + " dropped: Adjust not started");
			return;
		}
		Log.i(TAG, "event " + event.eventToken + (event.revenue != null ? " revenue=" + event.revenue + " " + event.currency : ""));
	}

	public static synchronized String getAdid()
	{
		return sAdid;
	}

	public static void onPause()
	{
		Log.i(TAG, "pause");
	}

	public static void onResume()
	{
		Log.i(TAG, "resume");
	}
}
