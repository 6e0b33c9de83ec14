package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The callbacks that {@link UnityLauncherActivity} fans out. Each does nothing by default; the key
 * handlers return false (not consumed).
 */
public abstract class AndroidActivityListener
{
	public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
	{
		return false;
	}

	public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event)
	{
		return false;
	}

	public void onRestart(Activity activity)
	{
	}

	public void onStart(Activity activity)
	{
	}

	public void onStop(Activity activity)
	{
	}

	public void onPause(Activity activity)
	{
	}

	public void onResume(Activity activity)
	{
	}

	public void onSaveInstanceState(Activity activity, Bundle outState)
	{
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}
}
