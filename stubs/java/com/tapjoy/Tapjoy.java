/*
 * Stand-in for the Tapjoy SDK (not served here; its service can't be reached). Connecting succeeds at once; the session and user calls need nothing here.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy
{
	private static volatile boolean sConnected;

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener)
	{
		sConnected = true;
		listener.onConnectSuccess();
	}

	public static boolean isConnected()
	{
		return sConnected;
	}

	public static TJPlacement getPlacement(String name, TJPlacementListener listener)
	{
		return new TJPlacement(name, listener);
	}

	public static void subjectToGDPR(boolean gdprApplies)
	{
	}

	public static void setUserConsent(String consent)
	{
	}

	public static void setDebugEnabled(boolean enabled)
	{
	}

	public static void setUserID(String userId)
	{
	}

	public static void setActivity(Activity activity)
	{
	}

	public static void startSession()
	{
	}

	public static void endSession()
	{
	}
}
