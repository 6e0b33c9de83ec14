package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.DummyAppTracking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
	private static final String ADJUST = "\"adjust\":{\"appToken\":\"app1\",\"eventMapping\":{\"purchase\":\"tokBuy\",\"levelUp\":\"tokLevel\"}}";
	private static final String SINGULAR = "\"singular\":{\"apiKey\":\"key1\",\"apiSecret\":\"secret1\"}";

	private final BlockingQueue<GluEventBus.Event> events = new LinkedBlockingQueue<>();
	private Object token;
	private IGluAppTracking tracking;

	@Before
	public void setUp()
	{
		ShadowLog.clear();
		token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "test", Arrays.asList("#csdk.gluAppTracking.evt", "#sdk.evt"),
				(bus, t, id, evt) -> events.add(evt));
	}

	@After
	public void tearDown()
	{
		if (tracking != null)
			tracking.destroy();
		GluEventBus.SHARED.unsubscribe(token);
	}

	private static IGluAppTracking create(String sdkConfig)
	{
		return new GluAppTrackingFactory(RuntimeEnvironment.getApplication()).createAppTracking("{\"csdk\":{\"gluAppTracking\":{" + sdkConfig + "}}}");
	}

	private static List<String> sent(String tag)
	{
		List<String> ret = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			ret.add(item.msg);
		return ret;
	}

	private List<String> received()
	{
		List<String> ret = new ArrayList<>();
		for (GluEventBus.Event evt; (evt = events.poll()) != null; )
			ret.add(evt.action + " " + new java.util.TreeMap<>(evt.data));
		return ret;
	}

	@Test
	public void eventsAndRevenueReachEachSdk()
	{
		tracking = create(ADJUST + "," + SINGULAR);
		tracking.logEvent("levelUp");
		tracking.trackRevenueInUsd(4.99);
		tracking.onPause();
		tracking.onResume();

		List<String> adjust = sent("Adjust");
		assertEquals(Arrays.asList("event tokLevel", "event tokBuy revenue=4.99 USD", "pause", "resume"), adjust.subList(1, adjust.size()));
		List<String> singular = sent("Singular");
		assertEquals(Arrays.asList("event levelUp", "revenue 4.99 USD", "pause", "resume"), singular.subList(1, singular.size()));
	}

	@Test
	public void eachSdkIsOnOrOffByConfig()
	{
		tracking = create(ADJUST + "," + SINGULAR + ",\"disabled\":{\"adjust\":true}");
		tracking.logEvent("levelUp");
		assertTrue(sent("Adjust").isEmpty());
		assertEquals("event levelUp", sent("Singular").get(1));
		assertEquals("", tracking.internal_getAppTrackingDeviceID("adjust"));

		assertTrue(new GluAppTrackingFactory(RuntimeEnvironment.getApplication())
				.createAppTracking("{\"csdk\":{\"disabled\":{\"gluAppTracking\":true}}}") instanceof DummyAppTracking);
	}

	@Test
	public void missingAdjustTokenOrMappingIsRejected()
	{
		for (String config : new String[] { "\"adjust\":{\"eventMapping\":{\"a\":\"b\"}}," + SINGULAR, "\"adjust\":{\"appToken\":\"app1\"}," + SINGULAR,
				ADJUST + ",\"singular\":{\"apiKey\":\"key1\"}" })
		{
			try
			{
				create(config);
				throw new AssertionError("accepted " + config);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void deviceIdAndAttributionAreAnnounced()
	{
		tracking = create(ADJUST + ",\"disabled\":{\"singular\":true}");
		shadowOf(Looper.getMainLooper()).idle();
		String adid = tracking.getAppTrackingDeviceID();
		assertEquals(32, adid.length());

		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "getAppTrackingDeviceID", null, null));
		assertEquals(Arrays.asList("initialized {name=GluAppTracking, version=1.5.2-7744601}",
				"appTrackingAttribution {campaign=Organic, sdkType=ADJUST}",
				"appTrackingDeviceID {id=" + adid + ", sdkType=ADJUST}"), received());
	}

	@Test
	public void busCommandsDriveTheTracker()
	{
		tracking = create(ADJUST + "," + SINGULAR);
		Map<String, Object> data = new HashMap<>();
		data.put("name", "levelUp");
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "logEvent", null, data));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "trackRevenueInUSD", null,
				Collections.<String, Object>singletonMap("price", 1.5)));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#lifecycle.evt", "pause", null, null));
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#lifecycle.evt", "destroy", null, null));
		tracking = null;
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAppTracking", "logEvent", null, data));

		List<String> singular = sent("Singular");
		assertEquals(Arrays.asList("event levelUp", "revenue 1.5 USD", "pause"), singular.subList(1, singular.size()));
	}
}
