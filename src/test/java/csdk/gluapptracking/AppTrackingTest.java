/*
 * Checks the app-tracking layer built by GluAppTrackingFactory against the Adjust SDK and the log
 * lines under the tag "Singular", under Robolectric. setUp swaps Adjust's package handler for a
 * dynamic proxy that records each package into packages, puts Adjust offline and subscribes to the
 * tracking and SDK channels. tearDown destroys the tracker, unsubscribes and resets Adjust's
 * static state through its test options. Tests read the results back as formatted strings through
 * adjustPackages, sent and received.
 */
package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.IPackageHandler;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.DummyAppTracking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTrackingTest
{
	/**
	 * eventMapping turns game event names into Adjust event tokens: logEvent("levelUp") goes out
	 * as "tokLevel", and the revenue test expects token "tokBuy", the one mapped to "purchase".
	 */
	private static final String ADJUST = "\"adjust\":{\"appToken\":\"bb18apptoken\",\"eventMapping\":{\"purchase\":\"tokBuy\",\"levelUp\":\"tokLevel\"}}";
	private static final String SINGULAR = "\"singular\":{\"apiKey\":\"key1\",\"apiSecret\":\"secret1\"}";

	/**
	 * Bus events wait here until received drains them.
	 */
	private final BlockingQueue<GluEventBus.Event> events = new LinkedBlockingQueue<>();
	private Object token;
	private IGluAppTracking tracking;
	/** The packages that Adjust's SDK makes to send, taken through its own package handler hook. */
	private final List<ActivityPackage> packages = new CopyOnWriteArrayList<>();

	@Before
	public void setUp()
	{
		// Log lines left over from an earlier test would shift the indexes used with
		// sent("Singular").
		ShadowLog.clear();
		// Android grants INTERNET at install; Robolectric doesn't.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		AdjustFactory.setPackageHandler((IPackageHandler) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPackageHandler.class },
				(proxy, method, args) -> {
					// Only addPackage is handled, by recording its argument; every other handler
					// method does nothing and returns null.
					if (method.getName().equals("addPackage"))
						packages.add((ActivityPackage) args[0]);
					return null;
				}));
		// Nothing is sent to Adjust's servers from here.
		Adjust.setOfflineMode(true);
		token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "test", Arrays.asList("#csdk.gluAppTracking.evt", "#sdk.evt"),
				(bus, t, id, evt) -> events.add(evt));
	}

	@After
	public void tearDown()
	{
		if (tracking != null)
			tracking.destroy();
		GluEventBus.SHARED.unsubscribe(token);
		// Adjust ignores a second start in one JVM: its own test options reset it.
		AdjustTestOptions reset = new AdjustTestOptions();
		reset.context = RuntimeEnvironment.getApplication();
		reset.teardown = true;
		Adjust.setTestOptions(reset);
	}

	private static IGluAppTracking create(String sdkConfig)
	{
		// sdkConfig is spliced into {"csdk":{"gluAppTracking":{...}}}, and the factory is built on
		// the Robolectric application.
		return new GluAppTrackingFactory(RuntimeEnvironment.getApplication()).createAppTracking("{\"csdk\":{\"gluAppTracking\":{" + sdkConfig + "}}}");
	}

	private static List<String> sent(String tag)
	{
		List<String> ret = new ArrayList<>();
		// ShadowLog keeps every message logged under the tag, in the order it was logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			ret.add(item.msg);
		return ret;
	}

	/** Each package as its kind, event token and revenue, once there are that many. */
	private List<String> adjustPackages(int count) throws InterruptedException
	{
		// Waits up to 100 × 20 ms, about 2 s, for count packages, then returns whatever has
		// arrived. A short list therefore fails the caller's assert rather than timing out here;
		// when Adjust is off, the wait runs its full length and returns an empty list.
		for (int i = 0; i < 100 && packages.size() < count; i++)
			Thread.sleep(20);
		List<String> ret = new ArrayList<>();
		for (ActivityPackage sent : packages)
		{
			Map<String, String> parameters = sent.getParameters();
			// For example, the revenue event becomes "event tokBuy 4.99000 USD"; a session package
			// has neither parameter and is just "session".
			ret.add(sent.getActivityKind() + (parameters.containsKey("event_token") ? " " + parameters.get("event_token") : "")
					+ (parameters.containsKey("revenue") ? " " + parameters.get("revenue") + " " + parameters.get("currency") : ""));
		}
		return ret;
	}

	private List<String> received()
	{
		List<String> ret = new ArrayList<>();
		// poll drains the queue without blocking; a TreeMap sorts the data keys so the text is
		// stable, e.g. "{campaign=Spring, sdkType=ADJUST}".
		for (GluEventBus.Event evt; (evt = events.poll()) != null; )
			ret.add(evt.action + " " + new java.util.TreeMap<>(evt.data));
		return ret;
	}

	@Test
	public void eventsAndRevenueReachEachSdk() throws Exception
	{
		tracking = create(ADJUST + "," + SINGULAR);
		tracking.onResume();
		tracking.logEvent("levelUp");
		tracking.trackRevenueInUsd(4.99);
		tracking.onPause();

		// The list is a session from onResume, then the mapped level event, then revenue under the
		// purchase token, with Adjust's amount written to five decimals.
		assertEquals(Arrays.asList("session", "event tokLevel", "event tokBuy 4.99000 USD"), adjustPackages(3));
		List<String> singular = sent("Singular");
		// The comparison skips index 0; the rest must follow the calls on the tracker in order.
		assertEquals(Arrays.asList("resume", "event levelUp", "revenue 4.99 USD", "pause"), singular.subList(1, singular.size()));
	}

	@Test
	public void eachSdkIsOnOrOffByConfig() throws Exception
	{
		tracking = create(ADJUST + "," + SINGULAR + ",\"disabled\":{\"adjust\":true}");
		tracking.onResume();
		tracking.logEvent("levelUp");
		// With "disabled":{"adjust":true}, no package arrives during the full wait.
		assertTrue(adjustPackages(1).isEmpty());
		// Index 2 is the level event; index 1 belongs to onResume.
		assertEquals("event levelUp", sent("Singular").get(2));
		// The disabled SDK reports its device id as the empty string.
		assertEquals("", tracking.internal_getAppTrackingDeviceID("adjust"));

		assertTrue(new GluAppTrackingFactory(RuntimeEnvironment.getApplication())
				.createAppTracking("{\"csdk\":{\"disabled\":{\"gluAppTracking\":true}}}") instanceof DummyAppTracking);
	}

	@Test
	public void missingAdjustTokenOrMappingIsRejected()
	{
		// Each config leaves out one required value: adjust's appToken, adjust's eventMapping, or
		// singular's apiSecret. create must throw IllegalArgumentException for every one.
		for (String config : new String[] { "\"adjust\":{\"eventMapping\":{\"a\":\"b\"}}," + SINGULAR, "\"adjust\":{\"appToken\":\"bb18apptoken\"}," + SINGULAR,
				ADJUST + ",\"singular\":{\"apiKey\":\"key1\"}" })
		{
			try
			{
				create(config);
				// Reaching this line means create accepted the config; the catch below takes only
				// IllegalArgumentException, so this AssertionError fails the test.
				throw new AssertionError("accepted " + config);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void deviceIdAndAttributionComeFromAdjustsServer() throws Exception
	{
		// Adjust's server, played through the SDK's own connection hook: each answer gives the device id and the attribution.
		AdjustFactory.setPackageHandler(null);
		AdjustFactory.setHttpsURLConnection(new AdjustServer("{\"adid\":\"0123456789abcdef0123456789abcdef\","
				+ "\"attribution\":{\"tracker_token\":\"tr1\",\"tracker_name\":\"Spring\",\"campaign\":\"Spring\"}}"));
		// Online mode is needed here so the session reaches AdjustServer.
		Adjust.setOfflineMode(false);
		tracking = create(ADJUST + ",\"disabled\":{\"singular\":true}");
		// Before any server answer, the device id reads as the empty string.
		assertEquals("", tracking.getAppTrackingDeviceID());
		tracking.onResume();
		// Up to 250 rounds of idling plus 20 ms, about 5 s, until two bus events have arrived:
		// initialized and the attribution.
		for (int i = 0; i < 250 && events.size() < 2; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("0123456789abcdef0123456789abcdef", tracking.getAppTrackingDeviceID());

		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "getAppTrackingDeviceID", null, null));
		// The order is: initialized at creation, the attribution from the server answer, then the
		// device id sent in reply to the bus command. The campaign is taken from the answer's
		// attribution.
		assertEquals(Arrays.asList("initialized {name=GluAppTracking, version=1.5.2-7744601}",
				"appTrackingAttribution {campaign=Spring, sdkType=ADJUST}",
				"appTrackingDeviceID {id=0123456789abcdef0123456789abcdef, sdkType=ADJUST}"), received());
	}

	/** Answers every request with the same JSON, as Adjust's server would answer a session. */
	private static class AdjustServer extends HttpsURLConnection
	{
		private final String answer;

		AdjustServer(String answer) throws Exception
		{
			// The URL only satisfies the superclass constructor; connect does nothing, so no
			// network access happens.
			super(new URL("https://app.adjust.com"));
			this.answer = answer;
		}

		@Override
		public OutputStream getOutputStream()
		{
			// Request bodies are written into a buffer that nobody reads.
			return new ByteArrayOutputStream();
		}

		@Override
		public InputStream getInputStream()
		{
			// Each call returns a fresh stream over the same answer, so every request reads the
			// whole JSON.
			return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public int getResponseCode()
		{
			return 200;
		}

		@Override
		public String getCipherSuite()
		{
			// No TLS session exists, so the cipher suite and both certificate lists are null.
			return null;
		}

		@Override
		public Certificate[] getLocalCertificates()
		{
			return null;
		}

		@Override
		public Certificate[] getServerCertificates()
		{
			return null;
		}

		@Override
		public void disconnect()
		{
		}

		@Override
		public boolean usingProxy()
		{
			return false;
		}

		@Override
		public void connect()
		{
		}
	}

	@Test
	public void busCommandsDriveTheTracker()
	{
		tracking = create(ADJUST + "," + SINGULAR);
		Map<String, Object> data = new HashMap<>();
		data.put("name", "levelUp");
		// The bus commands reach the tracker without any call on it: logEvent takes the event
		// under "name", and trackRevenueInUSD the price under "price".
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "logEvent", null, data));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "trackRevenueInUSD", null,
				Collections.<String, Object>singletonMap("price", 1.5)));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#lifecycle.evt", "pause", null, null));
		// A destroy on "#lifecycle.evt" shuts the tracker down. tearDown therefore must not
		// destroy it again, and the logEvent published after it leaves no log line.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#lifecycle.evt", "destroy", null, null));
		tracking = null;
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "logEvent", null, data));

		List<String> singular = sent("Singular");
		// Only the three commands sent before destroy appear, with the price of 1.5 logged as "1.5
		// USD".
		assertEquals(Arrays.asList("event levelUp", "revenue 1.5 USD", "pause"), singular.subList(1, singular.size()));
	}
}
