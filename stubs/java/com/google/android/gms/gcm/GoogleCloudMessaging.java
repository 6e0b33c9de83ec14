/*
 * Stand-in for Google Play services' push messaging client (not served here). Registration gives
 * a token of its own, kept in the app's private preferences until unregister; a received intent's
 * type is its "message_type" extra, a plain message when there is none.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context)
	{
		prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public synchronized String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("No sender id");
		String token = prefs.getString("token", null);
		if (token == null)
		{
			token = String.join(",", senderIds) + ":" + UUID.randomUUID();
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}

	public synchronized void unregister() throws IOException
	{
		prefs.edit().remove("token").commit();
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
	}
}
