/*
 * Extends the player activity to keep the screen on and the system bars hidden, and relays its
 * lifecycle, result and key callbacks to named listeners. Listeners live in an insertion-ordered
 * map that onCreate creates and seeds with a BroadcastingActivityListener. Lifecycle callbacks run
 * the superclass first and then each listener. Key events reach listeners before the superclass
 * and stop at the first listener that consumes them. getPackageCodePath returns the main OBB
 * file's path instead when OBB_ENABLED is true.
 */
package com.nordanix.plugins.aunityinstaller;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.GluHelpers;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityLauncherActivity extends UnityPlayerActivity 
{
	private final Logger _log = LoggerFactory.getLogger("com.nordanix.plugins.aunityinstaller.UnityLauncherActivity");
	
	/**
	 * Caches the resolved code path; compareAndSet keeps only the first value stored, so every
	 * caller sees the same path.
	 */
	private final AtomicReference<String> mObbPath = new AtomicReference<>();
	
	/**
	 * Created in onCreate, so addListener, removeListener and every callback that iterates it must
	 * run after onCreate; iteration follows insertion order.
	 */
	private Map<String, AndroidActivityListener> listeners;
	
	@Override
	public void onCreate(Bundle savedInstance)
	{
		_log.trace("onCreate({})", savedInstance);
		super.onCreate(savedInstance);
		
		// Keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		listeners = new LinkedHashMap<>();
		// Registered under its class name, so a later addListener with that name replaces it.
		addListener(BroadcastingActivityListener.class.getName(), new BroadcastingActivityListener());
	}
	
	@Override
	public String getPackageCodePath()
    {
		// The path is resolved once and cached. If OBB is not enabled,
		// the regular package code path is used.
		String ret = mObbPath.get();
        if (ret == null)
        {
            File obbPath = getObbPath();
            // A thread that loses the race to store a value re-reads the stored one on the next
            // line instead of returning its own.
            mObbPath.compareAndSet(null, (obbPath != null) 
            		? obbPath.getAbsolutePath()
            		: super.getPackageCodePath());
            ret = mObbPath.get();
        }
        
        return ret;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		_log.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		// The immersive flags need KITKAT or later and are reapplied each time the window gains
		// focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) 
		{
			enableImmersiveMode();
		}
	}
	
	@Override
	public void onResume()
	{
		_log.trace("onResume()");
		
		super.onResume();
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onResume(this);
		}		
	}
	
	@Override
	public void onPause()
	{
		_log.trace("onPause()");
		
		super.onPause();
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onPause(this);
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		_log.trace("onSaveInstanceState({})", outState);
		
		super.onSaveInstanceState(outState);
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onSaveInstanceState(this, outState);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Listeners are asked in insertion order; the first to return true consumes the event, and
		// neither later listeners nor the superclass see it.
		for (AndroidActivityListener listener : listeners.values())
		{
			if (listener.onKeyDown(this, keyCode, event))
			{
				return true;
			}
		}
			
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		for (AndroidActivityListener listener : listeners.values())
		{
			if (listener.onKeyUp(this, keyCode, event))
			{
				return true;
			}
		}
			
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * An existing name keeps its place in iteration order but now maps to the new listener.
	 */
	public void addListener(String name, AndroidActivityListener listener)
	{
		_log.trace("addListener({}, {})", name, listener);
		
		if (name == null)
		{
			throw new IllegalArgumentException("name == null");
		}
		
		if (listener == null)
		{
			throw new IllegalArgumentException("listener == null");
		}
		
		listeners.put(name, listener);
	}
	
	public void removeListener(String name)
	{
		_log.trace("removeListener({})", name);
		
		if (name == null)
		{
			throw new IllegalArgumentException("name == null");
		}
		
		// Removing a name that is not registered does nothing.
		listeners.remove(name);
	}
	
	
	@Override
	protected void onRestart()
	{
		_log.trace("onRestart()");
		
		super.onRestart();
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onRestart(this);
		}
	}
	
	@Override
	protected void onStart()
	{
		_log.trace("onStart()");
		
		super.onStart();
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onStart(this);
		}
	}
	
	@Override
	protected void onStop()
	{
		_log.trace("onStop()");
		
		super.onStop();
		
		for (AndroidActivityListener listener : listeners.values())
		{
			listener.onStop(this);
		}
	}
	
	private File getObbPath()
	{
		String obbEnabledValue = GluHelpers.getProperty(this, "OBB_ENABLED");
		// A missing property counts as false; otherwise Boolean.parseBoolean accepts only true,
		// ignoring case, so any other text disables OBB.
		final boolean obbEnabled = (obbEnabledValue != null) 
				? Boolean.parseBoolean(obbEnabledValue)
				: false;
		
		// The path is OBB_MAIN_FILENAME inside the OBB directory; whether that file exists is not
		// checked here.
		return (obbEnabled)
				? new File(GluHelpers.getObbDir(this), GluHelpers.getProperty(this, "OBB_MAIN_FILENAME"))
				: null;
	}
	
	/**
	 * Enable 'immersive' mode. This enables auto-hiding status- and navigation bars and
	 * keeps them hidden automatically.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableImmersiveMode()
	{
		final int immersiveFlags = 
			  View.SYSTEM_UI_FLAG_LOW_PROFILE
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		
		final View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(immersiveFlags);
		
		// Re-apply the flags after a short delay if they did not take effect.
		Handler h = decorView.getHandler();
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				int flags = decorView.getSystemUiVisibility();
				// mask equals required, so the check passes only when all three of these flags are
				// still set; the layout and navigation flags are not examined.
				final int mask = 
						View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				final int required =
						View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				
				if ((flags & mask) != required)
				{
					_log.debug("Immersive mode was not changed - resetting");
					decorView.setSystemUiVisibility(immersiveFlags);
				}
			}
		};
					
		// The check runs once, 500 ms later, on the decor view's handler.
		h.postDelayed(r, 500);
	}
}
