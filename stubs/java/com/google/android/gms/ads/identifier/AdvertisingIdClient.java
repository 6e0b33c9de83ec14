/*
 * Stand-in for Google Play services' advertising-id client (not served here). It keeps one random
 * advertising id for the device in the app's private preferences, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	public static final class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTracking;
		}
	}

	public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException
	{
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).apply();
		}
		return new Info(id, false);
	}
}
