/*
 * Walks through a game start in one Robolectric test and prints what each part does. It covers the
 * launcher's lifecycle with a game listener, a round trip on the shared event bus, the platform
 * layer's timer, alerts and permissions, a scheduled notification, app tracking, analytics and
 * ads. Each part is set up from the game's own JSON or calls, then torn down before the launcher
 * is stopped and destroyed.
 */
package com.nordanix.baseball18;

import android.app.Activity;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.aunityinstaller.AndroidActivityListeners;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.testutil.LocalHttpServer;

import csdk.gluads.CustomAction;
import csdk.gluads.GluAdsFactory;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.glucentralservices.eventbus.GluEventBus;
import csdk.glucentralservices.util.AndroidPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: Android starts the launcher activity, and the game's scripts start each
 * plug-in. Run alone with: mvn -q test -Dtest=GameStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample
{
	/** A listener class as a game script would register it by name. */
	public static class GameLifecycle
	{
		/**
		 * These methods only print. Start and resume take the activity; pause and stop take
		 * nothing.
		 */
		public static void onStart(Activity activity)
		{
			System.out.println("game: onStart");
		}

		public static void onResume(Activity activity)
		{
			System.out.println("game: onResume");
		}

		public static void onPause()
		{
			System.out.println("game: onPause");
		}

		public static void onStop()
		{
			System.out.println("game: onStop");
		}
	}

	/**
	 * Every step runs in order on the test thread. Main-looper work runs only where the looper is
	 * idled.
	 */
	@Test
	public void start() throws Exception
	{
		// Only create runs here, so the listener below is added before start and resume.
		ActivityController<UnityLauncherActivity> controller = Robolectric.buildActivity(UnityLauncherActivity.class).create();
		UnityLauncherActivity activity = controller.get();
		System.out.println("launcher created: " + activity.getClass().getName());
		// The listener is built from the class name, as a script would supply it, and added under
		// the key "game".
		activity.addListener("game", AndroidActivityListeners.createStaticListener(GameLifecycle.class.getName()));
		controller.start().resume().visible();
		System.out.println("package code path: " + activity.getPackageCodePath());

		// Central services: the game subscribes to a channel of the shared bus and publishes on it.
		Object token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "game", Collections.singletonList("#game"),
				(bus, t, id, evt) -> System.out.println("event bus: " + id + " received " + evt.action + " " + evt.data));
		// Published on the channel the game subscribed to just above, so its handler prints the
		// event.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#game", "inningStarted", "@game",
				Collections.<String, Object>singletonMap("inning", 1)));
		// unsubscribe takes the token that subscribe returned.
		GluEventBus.SHARED.unsubscribe(token);

		// The native core's part: it creates the platform layer and calls it; results come back on the bus.
		BlockingQueue<GluEventBus.Event> platformResults = new LinkedBlockingQueue<>();
		// Platform results arrive on this channel. The handler adds each one to a thread-safe
		// queue so the test can wait for it.
		Object core = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "core", Collections.singletonList("#csdk.glucentralservices.platform.evt"),
				(bus, t, id, evt) -> platformResults.add(evt));
		AndroidPlatform platform = new AndroidPlatform(activity);
		// The arguments are passed as given; the result comes back on the subscribed channel.
		platform.scheduleEvent(10, 7);
		// Waits up to ten seconds for the first result.
		GluEventBus.Event timer = platformResults.poll(10, TimeUnit.SECONDS);
		System.out.println("platform: " + timer.action + " " + timer.data);
		// The platform is destroyed before the core's subscription ends.
		platform.destroy();
		GluEventBus.SHARED.unsubscribe(core);

		// Java tools: an alert on the current activity, and a permission request.
		AJTUI ui = new AJTUI(() -> activity, () -> System.out.println("ajavatools: exit"), 1280, 720);
		// No third button is given. The dialog appears only once the main looper is idled.
		ui.showAlert(id -> System.out.println("ajavatools: alert button " + id), "Play ball", "Start the season?", "Start", "Later", null);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking the positive button and then idling again runs the alert's callback.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The permission is granted first, so the request below reports it as granted without
		// showing a popup.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
		new Permissions(() -> activity, activity, ui, (permission, granted) -> System.out.println("ajavatools: " + permission + " granted=" + granted))
				.requestPermissions(new String[] { Manifest.permission.VIBRATE }, null, null, null);

		// Notifications: the game schedules a local notification for tomorrow.
		ANotificationManager.init(activity, false, Collections.<String, String>emptyMap(), null);
		// The channel is created before the notification is scheduled onto it.
		ANotificationManager.CreateChannel("Game", "game");
		// 24 * 3600 is 86400 seconds, which is one day from now.
		ANotificationManager.scheduleNotificationSecFromNow(24 * 3600, "Your lineup is waiting!", "", "game");
		// Prints each alarm the shadow alarm manager recorded, with its trigger time and intent
		// action.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			System.out.println("notifications: alarm at " + alarm.triggerAtTime + " for " + shadowOf(alarm.operation).getSavedIntent().getAction());

		// App tracking: Adjust and Singular from the game's JSON config. Android grants INTERNET at install; Robolectric
		// doesn't. Adjust's servers can't be reached from here: its SDK keeps what it would send.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Adjust.setOfflineMode(true);
		// The eventMapping block pairs event names with tokens. firstWin is mapped, so the
		// logEvent below finds a token.
		IGluAppTracking tracking = new GluAppTrackingFactory(activity).createAppTracking("{\"csdk\":{\"gluAppTracking\":{"
				+ "\"adjust\":{\"appToken\":\"bb18apptoken\",\"eventMapping\":{\"purchase\":\"tokBuy\",\"firstWin\":\"tokWin\"}},"
				+ "\"singular\":{\"apiKey\":\"key1\",\"apiSecret\":\"secret1\"}}}}");
		tracking.onResume();
		tracking.logEvent("firstWin");
		// The printed id may be empty, because GluAdjust returns an empty string while Adjust has
		// no id.
		System.out.println("app tracking: device id \"" + tracking.getAppTrackingDeviceID() + "\" (Adjust's server gives it)");
		tracking.destroy();

		// Analytics: created from the game's JSON config (geolocation served on this machine).
		try (LocalHttpServer geo = new LocalHttpServer().serve("/geo", 200, "{\"country\":\"US\"}"))
		{
			Analytics analytics = new AnalyticsFactory(activity).createAnalytics("{\"csdk\":{\"gluAnalytics\":{"
					+ "\"gluAnalytics\":{\"applicationName\":\"Baseball\",\"environment\":\"QA\"},"
					+ "\"geolocation\":{\"lookupUrl\":\"" + geo.url("/geo") + "\"}}}}", null);
			analytics.logEvent("gameStarted", "GAME", null, null, null, 1L, null);
			// Pausing is expected to end the session; the loop below waits for that record.
			analytics.onPause();
			File sent = new File(activity.getFilesDir(), "glukinesis/submitted_records");
			// Polls up to 100 times, 50 ms apart (about five seconds), until the file exists and
			// holds both a session stop and a geo record.
			for (int i = 0; i < 100 && !(sent.exists() && new String(Files.readAllBytes(sent.toPath())).contains("SESSION_STOP")
					&& new String(Files.readAllBytes(sent.toPath())).contains("\"event_type\":\"geo\"")); i++)
				Thread.sleep(50);
			// Prints every line of the file, one record per line.
			for (String record : Files.readAllLines(sent.toPath()))
				System.out.println("analytics: sent " + record);
			// Destroyed inside the try, while the local server is still answering.
			analytics.destroy();
		}

		// Ads: an interstitial and a rewarded video, from the game's JSON config.
		IAdvertising ads = new GluAdsFactory().createAdvertising(() -> activity, "{\"csdk\":{\"gluAds\":{"
				+ "\"disabled\":{\"configUpdate\":true},\"components\":{\"interstitial\":\"moPub\",\"rewardedInterstitial\":\"moPub\"},"
				+ "\"moPub\":{\"interstitialPlacementMapping\":{\"*\":\"int-1\"},\"rewardedInterstitialPlacementMapping\":{\"*\":\"rv-1\"},"
				+ "\"rewards\":{\"extraInning\":{\"reward\":\"coins\",\"amount\":10}}}}}}",
				Collections.<String, Object>singletonMap("userIdentifier", "player-1"));
		// A one-element array lets the anonymous listener change the count.
		final int[] finished = new int[1];
		ads.setAdvertisingListener(new IAdvertisingListener()
		{
			@Override
			public void onCustomActionReceived(CustomAction action)
			{
			}

			@Override
			public void onPlacementEvent(PlacementEvent event)
			{
				System.out.println("ads: " + event.advertisementType + " " + event.placement + " " + event.status);
				// Each placement is shown as soon as it has loaded.
				if (event.status.equals("loadFinished"))
					ads.show(event.advertisementType, event.placement, null);
				// The loop below stops after two shows, one for each loaded placement.
				if (event.status.equals("showFinished"))
					finished[0]++;
			}

			@Override
			public void onRewardReceived(Reward reward)
			{
				System.out.println("ads: reward " + reward.amount + " " + reward.item + " for " + reward.placement);
			}
		});
		ads.load("interstitial", "inningBreak", null);
		ads.load("rewardedInterstitial", "extraInning", null);
		// Makes up to 500 passes of idling plus a 10 ms sleep, so at least five seconds, unless
		// both shows finish first.
		for (int i = 0; i < 500 && finished[0] < 2; i++)
		{
			// Idling runs whatever the ads code posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Ads are destroyed before the launcher's lifecycle is wound down.
		ads.destroy();

		// The lifecycle is unwound in reverse order: pause, then stop, then destroy.
		controller.pause().stop().destroy();
		System.out.println("launcher destroyed");
	}
}
