/*
 * Turns each activity callback into a broadcast inside the app, sent through LocalBroadcastManager
 * to receivers whose filters match the action. Every override builds an intent, puts its arguments
 * on it as extras and sends it through one helper. The key handlers return false, so the activity
 * goes on handling the key as if no listener had seen it.
 */
package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Broadcasts each callback inside the app, so that plug-ins can follow the activity without
 * registering a listener. The action is {@link #ACTION_PREFIX} followed by the callback's name, for
 * example "com.nordanix.plugins.aunityinstaller.onResume"; the arguments travel as extras. Keys are
 * never consumed.
 */
public class BroadcastingActivityListener extends AndroidActivityListener
{
	public static final String ACTION_PREFIX = "com.nordanix.plugins.aunityinstaller.";

	@Override
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
	{
		// The KeyEvent itself travels as a parcelable extra next to the key code. Receivers read
		// it with the key "event".
		broadcast(activity, new Intent(ACTION_PREFIX + "onKeyDown").putExtra("keyCode", keyCode).putExtra("event", event));
		return false;
	}

	@Override
	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event)
	{
		broadcast(activity, new Intent(ACTION_PREFIX + "onKeyUp").putExtra("keyCode", keyCode).putExtra("event", event));
		return false;
	}

	@Override
	public void onRestart(Activity activity)
	{
		broadcast(activity, new Intent(ACTION_PREFIX + "onRestart"));
	}

	@Override
	public void onStart(Activity activity)
	{
		broadcast(activity, new Intent(ACTION_PREFIX + "onStart"));
	}

	@Override
	public void onStop(Activity activity)
	{
		broadcast(activity, new Intent(ACTION_PREFIX + "onStop"));
	}

	@Override
	public void onPause(Activity activity)
	{
		broadcast(activity, new Intent(ACTION_PREFIX + "onPause"));
	}

	@Override
	public void onResume(Activity activity)
	{
		broadcast(activity, new Intent(ACTION_PREFIX + "onResume"));
	}

	@Override
	public void onSaveInstanceState(Activity activity, Bundle outState)
	{
		// The bundle is attached as it stands when the callback runs. Receivers get it under the
		// key "outState".
		broadcast(activity, new Intent(ACTION_PREFIX + "onSaveInstanceState").putExtra("outState", outState));
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// requestCode and resultCode go as int extras and the result intent as "data". A null data
		// intent is put as a null extra.
		broadcast(activity, new Intent(ACTION_PREFIX + "onActivityResult")
				.putExtra("requestCode", requestCode)
				.putExtra("resultCode", resultCode)
				.putExtra("data", data));
	}

	private static void broadcast(Activity activity, Intent intent)
	{
		// The broadcast never leaves this app's process. LocalBroadcastManager queues it, and
		// sendBroadcast returns before the receivers run on the main looper.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
}
