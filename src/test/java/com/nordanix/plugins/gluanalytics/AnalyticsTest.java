/*
 * Tests the analytics plugin end to end: instances are created from a JSON config or a property
 * map, and the records each stream writes are read back from "submitted_records" files under the
 * app's files folder. The sent helper polls those files until a predicate holds. Announcements on
 * the shared event bus are queued by a subscriber from setUp and drained by announcements. A local
 * HTTP server answers the geo lookup, and a recording IAnalytics checks how Analytics fans calls
 * out and bridges broadcasts.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus;
import com.nordanix.plugins.gluanalytics.unity.UnityAnalyticsUtil;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.testutil.LocalHttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	private Application context;
	private LocalHttpServer server;
	/**
	 * Filled by the bus subscriber and drained by announcements, so each drain sees only events
	 * since the previous one.
	 */
	private final BlockingQueue<GluEventBus.Event> announced = new LinkedBlockingQueue<>();
	/**
	 * Needed in tearDown to unsubscribe; otherwise the subscriber would stay on the shared bus
	 * into later tests.
	 */
	private Object token;
	private Analytics analytics;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// /nogeo answers 500 for the failing-lookup test.
		server = new LocalHttpServer().serve("/geo", 200, "{\"country\":\"US\",\"region\":\"CA\"}").serve("/nogeo", 500, "down");
		token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "test", Arrays.asList("#sdk.evt", "#csdk.gluAnalytics.evt", "#eb.error"),
				(bus, t, id, evt) -> announced.add(evt));
	}

	@After
	public void tearDown()
	{
		// Some tests create no instance through this field, hence the null check.
		if (analytics != null)
			analytics.destroy();
		GluEventBus.SHARED.unsubscribe(token);
		server.close();
	}

	private String config(String geoPath, String extra)
	{
		// extra is spliced inside the gluAnalytics object, so a value such as
		// ",\"amazonAws\":{...}" adds a sibling key.
		return "{\"csdk\":{\"gluAnalytics\":{\"gluAnalytics\":{\"applicationName\":\"Baseball\",\"environment\":\"QA\"},"
				+ "\"geolocation\":{\"lookupUrl\":\"" + server.url(geoPath) + "\"},"
				+ "\"playerProfileService\":{\"applicationId\":\"bb18\"}" + extra + "}}}";
	}

	private Analytics create(String geoPath, String extra)
	{
		return new AnalyticsFactory(context).createAnalytics(config(geoPath, extra), Collections.<String, Object>singletonMap("userIdentifier", "player-1"));
	}

	/** The records the analytics stream has sent (in its folder's submitted record), waiting for one to match. */
	private List<JSONObject> sent(String directory, Predicate<List<JSONObject>> until) throws Exception
	{
		// Rereads the whole file every 50 ms, up to 200 times (about 10 s), then fails listing the
		// last records seen.
		List<JSONObject> ret = new ArrayList<>();
		for (int i = 0; i < 200; i++)
		{
			ret.clear();
			File file = new File(context.getFilesDir(), directory + "/submitted_records");
			if (file.exists())
			{
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				{
					// Each line is the stream name, a tab, then the JSON record; the name is
					// stored under "stream".
					JSONObject record = new JSONObject(line.substring(line.indexOf('\t') + 1));
					record.put("stream", line.substring(0, line.indexOf('\t')));
					ret.add(record);
				}
			}
			if (until.test(ret))
				return ret;
			Thread.sleep(50);
		}
		throw new AssertionError("not sent: " + ret);
	}

	private static Predicate<List<JSONObject>> has(String key, String value)
	{
		return records -> find(records, key, value) != null;
	}

	private static JSONObject find(List<JSONObject> records, String key, String value)
	{
		for (JSONObject record : records)
			if (value.equals(record.optString(key, null)))
				return record;
		return null;
	}

	private static int count(List<JSONObject> records, String key, String value)
	{
		int n = 0;
		for (JSONObject record : records)
			if (value.equals(record.optString(key, null)))
				n++;
		return n;
	}

	private List<String> announcements()
	{
		List<String> ret = new ArrayList<>();
		for (GluEventBus.Event evt; (evt = announced.poll()) != null; )
			ret.add(evt.channel + " " + evt.action);
		return ret;
	}

	@Test
	public void startRecordsTheSessionWithDeviceAndUserIds() throws Exception
	{
		analytics = create("/geo", "");
		// Waits for both geo and pgr so every start record is present before checking.
		List<JSONObject> records = sent("glukinesis", has("event_type", "geo").and(has("event_type", "pgr")));
		String deviceId = analytics.getAnalyticsDeviceIdentifier();
		assertNotNull(deviceId);
		for (String type : new String[] { "apa", "cpu", "pgr", "geo" })
			assertNotNull(type, find(records, "event_type", type));
		assertNotNull(find(records, "n", "APP_START"));
		JSONObject session = find(records, "n", "SESSION_START");
		assertEquals(deviceId, session.getString("s"));
		assertEquals("player-1", session.getString("uid"));
		assertEquals("Baseball", session.getString("game_name"));
		assertEquals("QA", session.getString("env"));
		// The stream ends in the lower-cased environment: QA gives _qa here and PROD gives _prod
		// below.
		assertEquals("glu_mobile_kinesis_qa", session.getString("stream"));
		assertEquals("US", find(records, "event_type", "geo").getString("n"));
		// No Play services here, so no advertising id; with no Android id either, the device id is a new UUID.
		assertTrue(deviceId.startsWith("UUID-"));
		assertFalse(session.has("json_data"));
		// Exact order of the start announcements.
		assertEquals(Arrays.asList("#sdk.evt initialized", "#csdk.gluAnalytics.evt analyticsDeviceID", "#csdk.gluAnalytics.evt userIDChanged"), announcements());

		// A second start keeps the device id and logs no install.
		analytics.destroy();
		analytics = create("/geo", "");
		// The second instance appends to the same file, so APP_START appears twice while apa
		// appears only once.
		records = sent("glukinesis", r -> count(r, "n", "APP_START") == 2);
		assertEquals(deviceId, analytics.getAnalyticsDeviceIdentifier());
		assertEquals(1, count(records, "event_type", "apa"));
	}

	@Test
	public void eventsRevenueProfileAndSessionsReachTheStreams() throws Exception
	{
		analytics = create("/geo", "");
		sent("glukinesis", has("event_type", "pgr"));
		// Arguments are name, st1, st2, st3, value, level and data, read back as v=3, l=7 and
		// json_data.
		analytics.logEvent("homeRun", "GAME", "HIT", null, 3L, 7L, Collections.singletonMap("inning", 9));
		// 4.99 USD is expected as 499 in the mtu record's v.
		analytics.trackRevenueInUsd(4.99, Collections.singletonMap("iap_pack", "gold"));
		analytics.internal_updatePPSValue("level", 12, "int", "upsert");
		analytics.internal_setRevID("REV-1", false, false);
		analytics.setUserIdentifier("player-2");
		// After REV-1 and a user change, setting REV-2 yields an ORPHAN_REVID record with REV-1 in
		// json_data, REV-2 as revid and uid player-2.
		analytics.internal_setRevID("REV-2", false, true);
		// Pausing ends the session and writes SESSION_STOP.
		analytics.onPause();

		List<JSONObject> records = sent("glukinesis", has("n", "SESSION_STOP"));
		JSONObject homeRun = find(records, "n", "homeRun");
		assertEquals(3, homeRun.getLong("v"));
		assertEquals(7, homeRun.getLong("l"));
		assertEquals(9, homeRun.getJSONObject("json_data").getInt("inning"));
		assertFalse(homeRun.has("revid"));
		assertEquals(499, find(records, "event_type", "mtu").getLong("v"));
		JSONObject orphan = find(records, "st2", "ORPHAN_REVID");
		assertEquals("REV-1", orphan.getJSONObject("json_data").getString("revid"));
		assertEquals("REV-2", orphan.getString("revid"));
		assertEquals("player-2", orphan.getString("uid"));

		// Profile updates go to their own folder and stream, with the value as the string "12" and
		// the PPS application id in st3.
		List<JSONObject> profile = sent("glukinesis-pps", has("n", "level"));
		JSONObject level = find(profile, "n", "level");
		assertEquals("revtech_pps_update_qa", level.getString("stream"));
		assertEquals("12", level.getString("v"));
		assertEquals("PPS", level.getString("st1"));
		assertEquals("bb18", level.getString("st3"));
		assertNotNull(find(profile, "n", "deviceModel"));

		analytics.onResume();
		// Resuming starts a second session.
		assertEquals(2, count(sent("glukinesis", r -> count(r, "n", "SESSION_START") == 2), "n", "SESSION_START"));
	}

	@Test
	public void failingGeoLookupReachesOnError() throws Exception
	{
		analytics = create("/nogeo", "");
		boolean error = false;
		for (int i = 0; i < 100 && !error; i++)
		{
			// Each pass drains the queue, so the error must appear within one of about 100 polls.
			error = announcements().contains("#eb.error error");
			Thread.sleep(50);
		}
		assertTrue(error);
		// Waiting for pgr first keeps the absence check from running too early.
		assertNull(find(sent("glukinesis", has("event_type", "pgr")), "event_type", "geo"));
	}

	@Test
	public void badConfigurationsAreRejectedAndDisabledIsInert()
	{
		// The three configs use an unknown environment, a PPS directory equal to the kinesis
		// directory, and a missing applicationName.
		String[] bad = {
				config("/geo", "").replace("\"QA\"", "\"STAGING\""),
				config("/geo", ",\"amazonAws\":{\"kinesis\":{\"directory\":\"same\"}}").replace("\"applicationId\":\"bb18\"", "\"applicationId\":\"bb18\",\"kinesisDirectory\":\"same\""),
				config("/geo", "").replace("\"applicationName\":\"Baseball\",", "") };
		for (String json : bad)
		{
			try
			{
				new AnalyticsFactory(context).createAnalytics(json, null);
				// AssertionError is not an IllegalArgumentException, so it escapes the catch and
				// fails the test.
				throw new AssertionError("accepted " + json);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}

		// A disabled config yields an inert instance: calls are accepted, the name is null and no
		// stream folder is created.
		Analytics disabled = new AnalyticsFactory(context).createAnalytics("{\"csdk\":{\"disabled\":{\"gluAnalytics\":true}}}", null);
		disabled.logEvent("x", null, null, null, null, null, null);
		assertNull(disabled.getAnalyticsApplicationName());
		assertFalse(new File(context.getFilesDir(), "glukinesis").exists());
	}

	@Test
	public void createFromPropertiesAndCountInSharedPreferences() throws Exception
	{
		Map<String, String> properties = new HashMap<>();
		properties.put("GLUANALYTICS_APP_NAME", "Baseball");
		properties.put("GLUANALYTICS_ENVIRONMENT", "PROD");
		properties.put("GEOLOCATION_LOOKUP_URL", server.url("/geo"));
		properties.put("SHARED_PREFERENCES_ANALYTICS_ENABLED", "true");
		// The user id is passed under key 180.
		analytics = new AnalyticsFactory(context).createAnalytics(properties, false, Collections.singletonMap(180, "player-9"));
		analytics.trackRevenueInUsd(1.25, null);

		JSONObject session = find(sent("glukinesis", has("n", "SESSION_START")), "n", "SESSION_START");
		assertEquals("PROD", session.getString("env"));
		assertEquals("player-9", session.getString("uid"));
		assertEquals("glu_mobile_kinesis_prod", session.getString("stream"));
		android.content.SharedPreferences shared = context.getSharedPreferences("glushared", Context.MODE_PRIVATE);
		// With SHARED_PREFERENCES_ANALYTICS_ENABLED set to "true", one run and 1.25 USD (125
		// cents) are counted in "glushared".
		assertEquals(1, shared.getInt("run-count", 0));
		assertEquals(125, shared.getLong("lifetime-value-cents", 0));
	}

	/** Records each call it gets, as the name of the call and its arguments. */
	private static class Recording implements IAnalytics
	{
		final List<String> calls = new ArrayList<>();

		@Override public void init(IAnalyticsCallback callback) { calls.add("init"); }
		@Override public void destroy() { calls.add("destroy"); }
		@Override public void onResume() { calls.add("onResume"); }
		@Override public void onPause() { calls.add("onPause"); }
		@Override public void stopSession() { calls.add("stopSession"); }
		@Override public void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> data)
		{
			// TreeMap sorts the data keys so the expected strings are stable.
			calls.add("logEvent " + name + " " + st1 + " " + st2 + " " + st3 + " " + value + " " + level + " " + new java.util.TreeMap<>(data));
		}
		@Override public void logCpuEvent(Map<String, ?> data) { calls.add("logCpuEvent"); }
		@Override public void trackRevenueInUsd(double usd, String key, String name, String provider, Map<String, ?> data)
		{
			calls.add("trackRevenueInUsd " + usd + " " + data);
		}
		@Override public void setUserIdentifier(String id) { calls.add("setUserIdentifier " + id); }
		@Override public void internal_updatePPSValue(String field, Object value, String type, String subOp) { calls.add("pps " + field); }
		@Override public void internal_updateDPSValue(String field, Object value, String type, String subOp) { calls.add("dps " + field); }
		@Override public void internal_setRevID(String revID, boolean disabled, boolean synced) { calls.add("revID " + revID); }
	}

	@Test
	public void gameEventsUnityWrappersAndBroadcastsGoThroughAnalytics()
	{
		Recording recording = new Recording();
		// Analytics wraps the single recording and listens for local broadcasts.
		Analytics fanOut = new Analytics(Collections.<IAnalytics>singletonList(recording), null, LocalBroadcastManagerEventBus.getInstance(context));

		// A 4.99 purchase becomes an IAP_SUCCESS event with value 499 and hc/sc/tig 10/20/30,
		// followed by a separate revenue call.
		fanOut.logInAppPurchaseInUsd(4.99, "gold", null, null, null, 10, 20, 30, null);
		// Step 7 becomes level 7 and tid "007_swing", zero-padded to three digits.
		UnityAnalyticsUtil.logTutorialStepCompleted(fanOut, "swing", 7, null, 60, null);
		fanOut.stopSession();

		Bundle data = new Bundle();
		data.putString("bat", "wood");
		// The LOG_EVENT extras map n to the name, st1 to st1, v to the value and the data bundle
		// to the data map.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT")
				.putExtra("n", "catch").putExtra("st1", "FIELD").putExtra("v", 2).putExtra("data", data));
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 0.99));
		shadowOf(Looper.getMainLooper()).idle();
		fanOut.destroy();
		// Sent after destroy, this revenue broadcast is not recorded.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 5.0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(
				"logEvent null IAP IAP_SUCCESS null 499 null {hc=10, iap_pack=gold, sc=20, tig=30}",
				"trackRevenueInUsd 4.99 {iap_pack=gold}",
				"logEvent swing PROG TUTORIAL_STEP_COMPLETED null null 7 {tid=007_swing, tig=60}",
				"logEvent catch FIELD null null 2 null {bat=wood}",
				"trackRevenueInUsd 0.99 null",
				"destroy"), recording.calls);
	}

	@Test
	public void busCommandsDriveAnalyticsAndItAnswers() throws Exception
	{
		analytics = create("/geo", "");
		sent("glukinesis", has("event_type", "pgr"));
		// Drains the start announcements so only answers to these commands remain.
		announcements();
		Map<String, Object> mission = new HashMap<>();
		mission.put("missionID", "m1");
		mission.put("failure", "rain");
		// A mission with a failure is logged as MISSION_FAILED, with missionID stored as mid.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAnalytics", "logMissionFinished", null, mission));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAnalytics", "getConfig", null, null));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#sdk", "setUserID", null, Collections.<String, Object>singletonMap("id", "player-3")));
		// The lifecycle pause ends the session, which writes the SESSION_STOP that the records
		// wait for.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#eb.lifecycle", "pause", null, null));

		List<JSONObject> records = sent("glukinesis", has("n", "SESSION_STOP"));
		JSONObject failed = find(records, "st2", "MISSION_FAILED");
		assertEquals("m1", failed.getJSONObject("json_data").getString("mid"));
		assertEquals("player-3", find(records, "n", "SESSION_STOP").getString("uid"));
		List<String> answers = announcements();
		assertTrue(answers.toString(), answers.contains("#csdk.gluAnalytics.evt config"));
		assertTrue(answers.toString(), answers.contains("#csdk.gluAnalytics.evt userIDChanged"));
	}
}
