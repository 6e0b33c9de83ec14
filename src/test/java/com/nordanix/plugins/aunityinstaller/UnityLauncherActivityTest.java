/*
 * Tests the launcher activity's named listeners: lifecycle callbacks reach every listener in the
 * order added, while a key callback that returns true stops the chain. A listener built by class
 * name calls matching static methods, with or without the Activity argument. A broadcasting
 * listener turns callbacks into local broadcasts. The static calls list is shared by the
 * listeners, so the tests that read it clear it first.
 */
package com.nordanix.plugins.aunityinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityLauncherActivityTest
{
	/**
	 * Static so StaticTarget's static methods can write to it as well.
	 */
	static final List<String> calls = new ArrayList<>();

	/**
	 * Logs each callback prefixed with its name; consumeKeys sets what onKeyDown reports.
	 */
	private static class Recording extends AndroidActivityListener
	{
		private final String name;
		private final boolean consumeKeys;

		Recording(String name, boolean consumeKeys)
		{
			this.name = name;
			this.consumeKeys = consumeKeys;
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event)
		{
			calls.add(name + ".onKeyDown " + keyCode);
			return consumeKeys;
		}

		@Override
		public void onStart(Activity activity)
		{
			calls.add(name + ".onStart");
		}

		@Override
		public void onResume(Activity activity)
		{
			calls.add(name + ".onResume");
		}

		@Override
		public void onPause(Activity activity)
		{
			calls.add(name + ".onPause");
		}
	}

	/** Target of a static listener: one method with the Activity, one without. */
	public static class StaticTarget
	{
		public static void onResume(Activity activity)
		{
			calls.add("static.onResume " + activity.getClass().getSimpleName());
		}

		/**
		 * Returning true makes the activity's onKeyUp return true, as asserted below.
		 */
		public static boolean onKeyUp(int keyCode, KeyEvent event)
		{
			calls.add("static.onKeyUp " + keyCode);
			return true;
		}
	}

	@Test
	public void fansCallbacksOutInOrderAndConsumedKeyStopsTheChain()
	{
		calls.clear();
		// Listeners are added after create, so they see start onward but not create.
		ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();
		UnityLauncherActivity activity = controller.get();
		activity.addListener("a", new Recording("a", true));
		activity.addListener("b", new Recording("b", false));
		controller.start().resume().pause();

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Lifecycle callbacks reach both a and b in order, but only a sees the key (4 is
		// KEYCODE_BACK), because a returns true.
		assertEquals(List.of("a.onStart", "b.onStart", "a.onResume", "b.onResume", "a.onPause", "b.onPause", "a.onKeyDown 4"), calls);

		activity.removeListener("a");
		calls.clear();
		// With a removed, b gets the key; b returns false, so the chain does not stop.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("b.onKeyDown 4"), calls);
	}

	@Test
	public void staticListenerIsCalledWithAndWithoutTheActivity() throws Exception
	{
		calls.clear();
		ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();
		// The listener is built from the class name alone.
		controller.get().addListener("static", AndroidActivityListeners.createStaticListener(StaticTarget.class.getName()));
		controller.start().resume();

		assertTrue(controller.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		// 82 is KEYCODE_MENU; the methods with and without the Activity parameter are both called.
		assertEquals(List.of("static.onResume UnityLauncherActivity", "static.onKeyUp 82"), calls);
		// A callback the class lacks does nothing.
		controller.pause();
		assertEquals(2, calls.size());
	}

	@Test(expected = ClassNotFoundException.class)
	public void unknownStaticListenerClassFails() throws Exception
	{
		// An unknown class name surfaces as ClassNotFoundException.
		AndroidActivityListeners.createStaticListener("com.nordanix.NoSuchListener");
	}

	@Test
	public void packageCodePathWithObbOff()
	{
		UnityLauncherActivity activity = Robolectric.buildActivity(UnityLauncherActivity.class).create().get();
		// In the default setup the code path is expected to be the installed APK's sourceDir.
		assertEquals(activity.getApplicationInfo().sourceDir, activity.getPackageCodePath());
	}

	@Test
	public void broadcastingListenerBroadcastsEachCallback()
	{
		final List<Intent> received = new ArrayList<>();
		ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();
		// Action names are the prefix plus the callback name.
		IntentFilter filter = new IntentFilter(BroadcastingActivityListener.ACTION_PREFIX + "onResume");
		filter.addAction(BroadcastingActivityListener.ACTION_PREFIX + "onActivityResult");
		// Registered before start and resume so the activity's own onResume broadcast is caught;
		// no listener is added in this test.
		LocalBroadcastManager.getInstance(controller.get()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		controller.start().resume();
		new BroadcastingActivityListener().onActivityResult(controller.get(), 7, Activity.RESULT_OK, new Intent("x"));
		// LocalBroadcastManager delivers on the main looper, so it must run before counting.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, received.size());
		assertEquals(BroadcastingActivityListener.ACTION_PREFIX + "onResume", received.get(0).getAction());
		// The request code and result data travel as extras named "requestCode" and "data".
		assertEquals(7, received.get(1).getIntExtra("requestCode", 0));
		assertEquals("x", ((Intent) received.get(1).getParcelableExtra("data")).getAction());
		// The broadcasting listener does not consume keys, even with a null event.
		assertFalse(new BroadcastingActivityListener().onKeyDown(controller.get(), 4, null));
	}
}
