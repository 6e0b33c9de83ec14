/*
 * Robolectric tests for the notification plugin, driving it through the shadow alarm and
 * notification services. Each test starts from setUp, which resets the static display timestamp,
 * initialises the manager and creates the "game" channel. Scheduling is checked as alarms whose
 * saved intent action names the job, and as entries in the "LOG" string in shared preferences.
 * Firing an alarm or sending a broadcast needs a main-looper idle before assertions. The
 * server-file tests use a local HTTP server and poll, because downloads finish on other threads.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.testutil.LocalHttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	private Application context;
	/**
	 * Shadow of the application's alarm service, used to list, fire and count the alarms the
	 * plugin schedules.
	 */
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The 20 s gap between shown notifications is static state: each test starts without it.
		Field last = ANotificationManager.class.getDeclaredField("sLastNotificationTimestamp");
		last.setAccessible(true);
		last.set(null, 0L);
		// A null fourth argument means no token callback; pushRegistrationAndMessages re-inits
		// with one. "1234" is the app id the push token is expected to start with.
		ANotificationManager.init(context, false, Collections.singletonMap("PLAYGAMES_APPID", "1234"), null);
		ANotificationManager.CreateChannel("Game", "game");
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent holds an intent with this action, or
	 * null, which lets tests assert that an alarm was cancelled.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(String action)
	{
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		}
		return null;
	}

	private void fire(ShadowAlarmManager.ScheduledAlarm alarm)
	{
		// Firing only queues the broadcast, so the main looper must run before the shown
		// notifications can be read.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Notification notification)
	{
		// getCharSequence returns null when the text is missing, so such a notification fails with
		// a NullPointerException rather than an assertion.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void scheduledNotificationIsShownWhenItsAlarmFires()
	{
		ANotificationManager.scheduleNotificationSecFromNow(60, "Your team is ready", "", null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor("com.nordanix.intent.action.DISPLAY_NOTIFICATION");
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		String log = ANotificationManager.getSharedPreferences(context).getString("LOG", "");
		// LOG entries are time|message|url|source, each ending in ';'. An empty url gives "||",
		// and a null channel argument still records source "game".
		assertTrue(log.endsWith("|Your team is ready||game;"));

		fire(alarm);
		List<Notification> shown = shadowOf(notifications).getAllNotifications();
		assertEquals(1, shown.size());
		// No title is passed when scheduling, yet the test expects this fixed title.
		assertEquals("Baseball 18", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your team is ready", text(shown.get(0)));
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals("com.nordanix.plugins.aunityinstaller.UnityLauncherActivity", tap.getComponent().getClassName());
		// After display the key is gone entirely, not left as an empty string.
		assertNull(ANotificationManager.getSharedPreferences(context).getString("LOG", null));
	}

	@Test
	public void secondNotificationWithin20SecondsAndGpnsInForegroundAreDropped()
	{
		long now = System.currentTimeMillis();
		// No onPause has run, so the gpns push is dropped. "first" is shown and sets the
		// timestamp, and "second" arrives 1 ms later, inside the 20 s gap.
		ANotificationManager.displayNotification(context, now, "push", null, "game", "gpns");
		ANotificationManager.displayNotification(context, now + 1, "first", null, "game", "game");
		ANotificationManager.displayNotification(context, now + 2, "second", null, "game", "game");
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("first", text(shadowOf(notifications).getAllNotifications().get(0)));
	}

	@Test
	public void clearingCancelsBySourceAndDisablingCancelsAll()
	{
		ANotificationManager.scheduleNotificationMillisFromEpoch(System.currentTimeMillis() + 60000, "Bases loaded; swing away", "", "game");
		// Appends a hand-made server (s3) entry so the test can check that clearing keeps it.
		ANotificationManager.getSharedPreferences(context).edit()
				.putString("LOG", ANotificationManager.getSharedPreferences(context).getString("LOG", "") + "4102444800000|server|null|s3;").commit();

		ANotificationManager.clearScheduledNotifications();
		// Only the game-scheduled entry is removed; the s3 entry survives unchanged.
		assertEquals("4102444800000|server|null|s3;", ANotificationManager.getSharedPreferences(context).getString("LOG", null));
		assertNull(alarmFor("com.nordanix.intent.action.DISPLAY_NOTIFICATION"));

		ANotificationManager.setEnabled(false);
		// Disabling removes the whole LOG and the server-check alarm, unlike clearing.
		assertNull(ANotificationManager.getSharedPreferences(context).getString("LOG", null));
		assertNull(alarmFor("com.nordanix.intent.action.S3_CHECK"));
		// While disabled, scheduling leaves no alarm behind.
		ANotificationManager.scheduleNotificationSecFromNow(60, "ignored", "", "game");
		assertNull(alarmFor("com.nordanix.intent.action.DISPLAY_NOTIFICATION"));
		ANotificationManager.setEnabled(true);
		// Re-enabling schedules the server check again.
		assertNotNull(alarmFor("com.nordanix.intent.action.S3_CHECK"));
	}

	@Test
	public void loggedNotificationsAreScheduledAgainAfterBoot()
	{
		ANotificationManager.scheduleNotificationSecFromNow(120, "after boot; play ball", "https://example.invalid/x", "game");
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling every alarm mimics a reboot: the alarms are lost while the LOG in preferences
		// remains.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarmManager.cancel(alarm.operation);

		// setPackage limits delivery to this app's own receivers.
		context.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED").setPackage(context.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent saved = shadowOf(alarmFor("com.nordanix.intent.action.DISPLAY_NOTIFICATION").operation).getSavedIntent();
		// The message holds ';', the character that ends each LOG entry, yet it comes back whole.
		assertEquals("after boot; play ball", saved.getStringExtra("message"));
		assertEquals("https://example.invalid/x", saved.getStringExtra("url"));
		assertNotNull(alarmFor("com.nordanix.intent.action.S3_CHECK"));
	}

	@Test
	public void pushRegistrationAndMessages() throws Exception
	{
		BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
		ANotificationManager.init(context, false, Collections.singletonMap("PLAYGAMES_APPID", "1234"), tokens::add);
		ANotificationManager.registerWithGcm();
		// If no token arrives within 10 s, poll returns null and the test fails on the null.
		assertTrue(tokens.poll(10, TimeUnit.SECONDS).startsWith("1234:"));

		// onPause puts the app in the background so gpns pushes are shown.
		ANotificationManager.onPause();
		// The "servercheck" message produces no notification; only the second message is shown.
		new GpnsNotificationReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "servercheck"));
		new GpnsNotificationReceiver().onReceive(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Season starts today"));
		shadowOf(Looper.getMainLooper()).idle();
		ANotificationManager.onResume();
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("Season starts today", text(shadowOf(notifications).getAllNotifications().get(0)));

		ANotificationManager.init(context, false, Collections.<String, String>emptyMap(), tokens::add);
		ANotificationManager.registerWithGcm();
		// With no PLAYGAMES_APPID property, registration delivers no token within 500 ms.
		assertNull(tokens.poll(500, TimeUnit.MILLISECONDS));
	}

	/**
	 * Formats a time the way the server file expects, e.g. 0 becomes "01/01/1970:00:00:00GMT".
	 */
	private static String at(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(millis) + "GMT";
	}

	@Test
	public void serverFileIsParsedScheduledAndItsImageShown() throws Exception
	{
		// Rounds an hour ahead down to a whole second, since the format drops milliseconds. For
		// example, 1,000,500 ms becomes (1000 + 3600) s = 4,600,000 ms, so each parsed time equals
		// soon plus its offset exactly.
		long soon = (System.currentTimeMillis() / 1000 + 3600) * 1000;
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
		try (LocalHttpServer server = new LocalHttpServer().serve("/image.png", 200, png))
		{
			// Each line exercises one parse rule: a '#' comment, a line with no '|', a past time,
			// an entry for "v9.9", a locale list where the "en" text is expected, an image URL in
			// the sixth field, and a PDT time shifted 7 hours so that it parses back to soon +
			// 4000.
			String file = "# " + at(soon) + "|commented out\n"
					+ "too short\n"
					+ at(soon - 7200000L) + "|in the past\n"
					+ at(soon + 1000) + "|other version||v9.9\n"
					+ at(soon + 2000) + "|default text|||fr;Bonjour;en;Play ball!\n"
					+ at(soon + 3000) + "|with image||||" + server.url("/image.png") + "\n"
					+ at(soon + 4000 - 7 * 3600000L).replace("GMT", "PDT") + "|pacific time\n";
			server.serve("/notifications.txt", 200, file);

			new NotificationReceiver().checkServerNotifications(context, server.url("/notifications.txt"));
			// The downloaded image is stored under the entry's time; the loop waits up to 10 s for
			// the full PNG to be written.
			File image = new File(ANotificationManager.getAbsolutePathForFileName(context, String.valueOf(soon + 3000)));
			for (int i = 0; i < 100 && image.length() < png.length; i++)
				Thread.sleep(100);
		}

		String log = ANotificationManager.getSharedPreferences(context).getString("LOG", null);
		// Only the three valid entries are logged, each with url "null" and source s3.
		assertEquals((soon + 2000) + "|Play ball!|null|s3;" + (soon + 3000) + "|with image|null|s3;"
				+ (soon + 4000) + "|pacific time|null|s3;", log);
		// The hourly server check and the three valid entries.
		assertEquals(4, alarms.getScheduledAlarms().size());

		// Showing the entry with the image's time is expected to attach the downloaded picture.
		ANotificationManager.displayNotification(context, soon + 3000, "with image", null, "game", "s3");
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void serverCheckInAProcessWithoutInitReplacesTheOldServerEntries() throws Exception
	{
		long soon = (System.currentTimeMillis() / 1000 + 3600) * 1000;
		try (LocalHttpServer server = new LocalHttpServer())
		{
			server.serve("/old.txt", 200, at(soon) + "|Road trip tomorrow\n").serve("/new.txt", 200, at(soon + 1000) + "|Opening day\n");
			checkAndWait(server.url("/old.txt"), "Road trip tomorrow");
			// A receiver started by the alarm after a reboot: init never ran in this process.
			for (String name : new String[] { "sApplicationContext", "sScheduler" })
			{
				Field field = ANotificationManager.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
			checkAndWait(server.url("/new.txt"), "Opening day");
		}
		// Only the new file's entry is left in the LOG.
		assertEquals((soon + 1000) + "|Opening day|null|s3;", ANotificationManager.getSharedPreferences(context).getString("LOG", null));
		// The hourly server check and the new entry: the old entry's alarm is cancelled.
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	private void checkAndWait(String url, String message) throws InterruptedException
	{
		// Polls the LOG for up to 10 s without failing by itself; the caller's assertions report a
		// miss.
		new NotificationReceiver().checkServerNotifications(context, url);
		for (int i = 0; i < 100 && !ANotificationManager.getSharedPreferences(context).getString("LOG", "").contains(message); i++)
			Thread.sleep(100);
	}
}
