/*
 * Drives the ad stack made by GluAdsFactory under Robolectric through IAdvertising and checks two
 * outputs: listener callbacks, kept as strings in events and rewards, and events on the shared
 * GluEventBus, kept in published. setUp builds an activity and subscribes to the bus. Each test
 * creates the stack from JSON assembled from the constants below, calls load, show and the rest,
 * then waits with await until the expected event string appears. tearDown destroys the stack and
 * drops the subscription, so one test's events don't leak into the next. fullConfig turns
 * configUpdate off; the config test leaves it on, so that stack asks for its config over the bus.
 */
package csdk.gluads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adcolony.sdk.AdColony;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.fyber.ads.ofw.OfferWallActivity;
import com.mopub.common.MoPub;
import com.vungle.warren.Vungle;

import csdk.gluads.eventbus.GluEventBus;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.util.ConfigUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest
{
	/**
	 * Settings for each mediated network, written as JSON members without enclosing braces so they
	 * can be spliced into config. fyber maps only the placement "store", while tapjoy's "*" key
	 * covers any placement; the offer-wall tests rely on that difference.
	 */
	private static final String NETWORKS = "\"adColony\":{\"appId\":\"ac1\",\"zoneIds\":[\"z1\"]},\"appLovin\":{\"sdkKey\":\"al1\"},"
			+ "\"vungle\":{\"appId\":\"vu1\"},\"hyprMX\":{\"distributorId\":\"hx1\"},\"unityAds\":{\"gameId\":\"ua1\"},"
			+ "\"adMob\":{\"appId\":\"am1\"},\"appOnboard\":{\"appId\":\"ao1\",\"zoneIds\":[\"z2\"]},"
			+ "\"fyber\":{\"appId\":\"fy1\",\"securityToken\":\"st1\",\"offerWallPlacementMapping\":{\"store\":\"fy-store\"}},"
			+ "\"tapjoy\":{\"sdkKey\":\"tj1\",\"offerWallPlacementMapping\":{\"*\":\"tj-wall\"}}";
	/**
	 * Every placement maps through "*" to one ad unit per ad type, and placement "bonus" has a
	 * configured reward of 10 coins, which the rewarded test reads back.
	 */
	private static final String MOPUB = "\"moPub\":{\"interstitialPlacementMapping\":{\"*\":\"int-1\"},"
			+ "\"rewardedInterstitialPlacementMapping\":{\"*\":\"rv-1\"},\"nativeAdvertisementPlacementMapping\":{\"*\":\"na-1\"},"
			+ "\"offerWallPlacementMapping\":{\"*\":\"ow-1\"},\"rewards\":{\"bonus\":{\"reward\":\"coins\",\"amount\":10}}}";
	/**
	 * All four ad types are routed to moPub; fyberAndTapjoyAsTheOfferWallHandler uses its own
	 * components with moPub disabled instead.
	 */
	private static final String COMPONENTS = "\"components\":{\"interstitial\":\"moPub\",\"rewardedInterstitial\":\"moPub\","
			+ "\"nativeAdvertisement\":\"moPub\",\"offerWall\":\"moPub\"}";

	private Activity activity;
	private IAdvertising advertising;
	/**
	 * Each placement event is kept as "type placement status", plus " message" when it carries an
	 * error, e.g. "interstitial inning loadStarted Load suppressed"; tests compare these strings
	 * exactly.
	 */
	private final List<String> events = new ArrayList<>();
	private final List<Reward> rewards = new ArrayList<>();
	/**
	 * Bus events are kept as "channel action [placement]"; the callback adds under a lock on this
	 * list, and the asserts read under the same lock.
	 */
	private final List<String> published = new ArrayList<>();
	/**
	 * Handle returned by subscribe in setUp and handed back to unsubscribe in tearDown.
	 */
	private Object token;

	private final IAdvertisingListener listener = new IAdvertisingListener()
	{
		@Override
		public void onCustomActionReceived(CustomAction action)
		{
		}

		@Override
		public void onPlacementEvent(PlacementEvent event)
		{
			events.add(event.advertisementType + " " + event.placement + " " + event.status + (event.error != null ? " " + event.error.getMessage() : ""));
		}

		@Override
		public void onRewardReceived(Reward reward)
		{
			rewards.add(reward);
		}
	};

	@Before
	public void setUp()
	{
		// setup() takes the activity through its start-up lifecycle; create hands it to the
		// factory through a supplier.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// "#sdk.evt" carries the "initialized" event that the first test checks;
		// "#csdk.gluAds.evt" carries the ad events.
		token = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "test", Arrays.asList("#csdk.gluAds.evt", "#sdk.evt"),
				(bus, t, id, evt) -> {
					synchronized (published)
					{
						published.add(evt.channel + " " + evt.action + (evt.data != null && evt.data.get("placement") != null ? " " + evt.data.get("placement") : ""));
					}
				});
	}

	@After
	public void tearDown()
	{
		// advertising is null when a test never created a stack or has already shut it down
		// itself, as the lifecycle test does.
		if (advertising != null)
			advertising.destroy();
		GluEventBus.SHARED.unsubscribe(token);
	}

	private static String config(String sdk)
	{
		// For example, config("\"a\":1") gives {"csdk":{"gluAds":{"a":1}}}.
		return "{\"csdk\":{\"gluAds\":{" + sdk + "}}}";
	}

	private static String fullConfig(String extra)
	{
		// extra is appended after NETWORKS, so it must start with a comma, e.g.
		// ",\"suppressionRules\":{...}"; "" adds nothing.
		return config("\"disabled\":{\"configUpdate\":true}," + COMPONENTS + "," + MOPUB + "," + NETWORKS + extra);
	}

	private IAdvertising create(String json)
	{
		// Every stack gets "player-1" as its user identifier; the rewarded test shows that a load
		// with an empty id fails.
		IAdvertising ads = new GluAdsFactory().createAdvertising(() -> activity, json, Collections.<String, Object>singletonMap("userIdentifier", "player-1"));
		ads.setAdvertisingListener(listener);
		return ads;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 500 rounds of idling the main looper and checking, with 10 ms sleeps between them:
		// about 5 seconds before "timed out". Idling in each round matters because work posted to
		// the main looper runs only when the test idles it.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** As the game's scripts call it: from a thread other than the UI thread. */
	private void showFromGameThread(String placement) throws InterruptedException
	{
		// show runs on a thread of its own, and join returns once the call has returned; any UI
		// work it posts still needs await to idle the looper.
		Thread game = new Thread(() -> advertising.show("offerWall", placement, null));
		game.start();
		game.join();
	}

	private boolean heard(String event)
	{
		return events.contains(event);
	}

	@Test
	public void callsBeforeTheStackIsReadyAreQueuedAndReplayed() throws Exception
	{
		// load is called right after create, before the stack is ready. The exact two-event list
		// below shows that the early call was held and replayed once, not dropped or doubled.
		advertising = create(fullConfig(""));
		advertising.load("interstitial", "inning", null);
		await(() -> heard("interstitial inning loadFinished"));
		assertEquals(Arrays.asList("interstitial inning loadStarted", "interstitial inning loadFinished"), events);
		assertTrue(advertising.isLoaded("interstitial", "inning", null));
		synchronized (published)
		{
			assertTrue(published.contains("#sdk.evt initialized"));
			assertTrue(published.contains("#csdk.gluAds.evt advertisementLoaded inning"));
		}
	}

	@Test
	public void interstitialShowsAndSuppressionRulesHoldItBack() throws Exception
	{
		// The window is 60000 ms, counted from the last dismissed ad.
		advertising = create(fullConfig(",\"suppressionRules\":{\"lastAdDismissedTimeInMs\":60000}"));
		advertising.load("interstitial", "inning", null);
		await(() -> heard("interstitial inning loadFinished"));
		advertising.show("interstitial", "inning", null);
		await(() -> heard("interstitial inning showFinished"));
		assertTrue(events.contains("interstitial inning showStarted"));

		// Within a minute of the last one, the next interstitial is suppressed.
		advertising.load("interstitial", "inning", null);
		await(() -> heard("interstitial inning loadStarted Load suppressed"));
		// "seventh" was never loaded, so showing it reports showStarted with the error "Not
		// ready".
		advertising.show("interstitial", "seventh", null);
		await(() -> heard("interstitial seventh showStarted Not ready"));
	}

	@Test
	public void rewardedVideoGrantsItsRewardAndFollowsTheRewardList() throws Exception
	{
		advertising = create(fullConfig(""));
		advertising.load("rewardedInterstitial", "bonus", null);
		await(() -> heard("rewardedInterstitial bonus loadFinished"));
		// The value comes from MOPUB's rewards: placement "bonus" gives item "coins" with amount
		// 10.
		assertEquals("coins", advertising.getReward("rewardedInterstitial", "bonus").item);
		advertising.show("rewardedInterstitial", "bonus", null);
		await(() -> heard("rewardedInterstitial bonus showFinished"));
		// One show grants exactly one reward, carrying the placement, item and amount from the
		// config.
		assertEquals(1, rewards.size());
		assertEquals("bonus coins 10", rewards.get(0).placement + " " + rewards.get(0).item + " " + rewards.get(0).amount);

		// No video is requested without a user id.
		advertising.setUserIdentifier("", null);
		advertising.load("rewardedInterstitial", "other", null);
		await(() -> heard("rewardedInterstitial other loadStarted UserId is empty."));
		// The id is restored here, or the reloads of "bonus" below would fail with the same error.
		advertising.setUserIdentifier("player-1", null);

		// The back end's reward list replaces the configured one; MoPub serves no such reward.
		Map<String, Object> gems = new HashMap<>();
		gems.put("reward", "gems");
		gems.put("amount", 5);
		// updateRewardList takes a map from placement to reward. The following getReward already
		// reports amount 5, with no idling in between.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "updateRewardList", null,
				Collections.<String, Object>singletonMap("bonus", gems)));
		assertEquals(5, advertising.getReward("rewardedInterstitial", "bonus").amount);
		advertising.load("rewardedInterstitial", "bonus", null);
		// "bonus" was loaded once before, so the new load is done only when a second matching
		// string appears; heard alone would already be true from the first load.
		await(() -> events.stream().filter(e -> e.equals("rewardedInterstitial bonus loadFinished")).count() == 2);
		advertising.show("rewardedInterstitial", "bonus", null);
		await(() -> heard("rewardedInterstitial bonus showStarted No reward"));
	}

	@Test
	public void nativeAdIsShownCountedClickedAndDiscarded() throws Exception
	{
		// Collects the extra map of each placement event; for a native ad it holds the
		// "identifier" that click and discard need.
		final List<Map<String, Object>> content = new ArrayList<>();
		advertising = create(fullConfig(""));
		// This listener replaces the one set in create. It passes placement events on to the
		// shared listener, so events still records them, and it ignores rewards.
		advertising.setAdvertisingListener(new IAdvertisingListener()
		{
			@Override
			public void onCustomActionReceived(CustomAction action)
			{
			}

			@Override
			public void onPlacementEvent(PlacementEvent event)
			{
				listener.onPlacementEvent(event);
				if (event.extra != null)
					content.add(event.extra);
			}

			@Override
			public void onRewardReceived(Reward reward)
			{
			}
		});
		advertising.load("nativeAdvertisement", "lobby", null);
		await(() -> heard("nativeAdvertisement lobby loadFinished"));
		advertising.show("nativeAdvertisement", "lobby", null);
		// The first event that carried an extra map must hold the ad's identifier; click and
		// discard address the ad by it, not by placement.
		String identifier = (String) content.get(0).get("identifier");
		advertising.onAdvertisementClick("nativeAdvertisement", identifier, null);
		// After discard the expected list has showFinished right after clicked, and the next show
		// of "lobby" gets "Not ready".
		advertising.discard("nativeAdvertisement", identifier, null);
		advertising.show("nativeAdvertisement", "lobby", null);
		assertEquals(Arrays.asList("nativeAdvertisement lobby loadStarted", "nativeAdvertisement lobby loadFinished",
				"nativeAdvertisement lobby showStarted", "nativeAdvertisement lobby clicked", "nativeAdvertisement lobby showFinished",
				"nativeAdvertisement lobby showStarted Not ready"), events);
	}

	@Test
	public void offerWallFallsFromFyberToTapjoyBehindTheLoadingScreen() throws Exception
	{
		advertising = create(fullConfig(""));
		advertising.load("interstitial", "ready", null);
		await(() -> heard("interstitial ready loadFinished"));

		// Fyber has no placement "daily", so MoPub's mediation goes on to Tapjoy.
		showFromGameThread("daily");
		await(() -> heard("offerWall daily showFinished"));
		assertTrue(events.contains("offerWall daily showStarted"));
		// getLatestDialog would be null if no dialog had been shown. So a dialog did appear during
		// the offer-wall show, and it must be closed once showFinished arrives.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Fyber's offer wall for "store" opens over the game and is dismissed when it closes.
		showFromGameThread("store");
		// Only showStarted is awaited here; showFinished comes after the started offer-wall
		// activity is destroyed below.
		await(() -> events.stream().filter(e -> e.equals("offerWall store showStarted")).count() == 1);
		Intent wall = shadowOf(activity).getNextStartedActivity();
		// "fy-store" is the id that NETWORKS maps to placement "store" under fyber.
		assertEquals("fy-store", wall.getStringExtra("placementId"));
		// Running the wall activity through setup and then destroy plays the wall being closed,
		// which must produce showFinished.
		Robolectric.buildActivity(OfferWallActivity.class, wall).setup().destroy();
		await(() -> heard("offerWall store showFinished"));
	}

	@Test
	public void fyberAndTapjoyAsTheOfferWallHandler() throws Exception
	{
		// moPub is disabled and tapjoy is the offer-wall handler; its "*" mapping covers "daily"
		// without any earlier load.
		advertising = create(config("\"disabled\":{\"configUpdate\":true,\"moPub\":true},\"components\":{\"offerWall\":\"tapjoy\"}," + NETWORKS));
		showFromGameThread("daily");
		await(() -> heard("offerWall daily showFinished"));
		assertEquals(Arrays.asList("offerWall daily showStarted", "offerWall daily showFinished"), events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The first stack is destroyed here, because tearDown destroys only the one left in
		// advertising.
		advertising.destroy();

		events.clear();
		advertising = create(config("\"disabled\":{\"configUpdate\":true,\"moPub\":true},\"components\":{\"offerWall\":\"fyber\"}," + NETWORKS));
		// With fyber as handler, "daily" has no mapping, so the show fails at once; this time show
		// is called from the test thread itself.
		advertising.show("offerWall", "daily", null);
		await(() -> heard("offerWall daily showStarted No mapping for daily"));
	}

	@Test
	public void consentUserIdAndLifecycleReachTheNetworks() throws Exception
	{
		advertising = create(fullConfig(""));
		advertising.load("interstitial", "ready", null);
		await(() -> heard("interstitial ready loadFinished"));

		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "updateGDPRConsentStatus", null,
				new HashMap<String, Object>() {{ put("gdprApplies", true); put("hasConsent", false); }}));
		// Idling runs any main-looper work that the bus update posted, before the networks'
		// settings are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
		assertEquals("0", AdColony.getAppOptions().getGDPRConsentString());
		assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
		assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus());
		// The direct internal call takes effect without idling: both MoPub and Vungle read as
		// consenting straight after it.
		advertising.internal_updateGDPRConsent(true, true);
		assertTrue(MoPub.getPersonalInformationManager().canCollectPersonalInformation());
		assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus());

		// A new player id reaches Fyber: its offer wall opens for that player.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#csdk.gluAds", "setUserID", null,
				Collections.<String, Object>singletonMap("id", "player-2")));
		showFromGameThread("store");
		await(() -> heard("offerWall store showStarted"));
		// The wall intent carries the new id, not the "player-1" given at create.
		assertEquals("player-2", shadowOf(activity).getNextStartedActivity().getStringExtra("userId"));

		// A lifecycle destroy on the bus shuts the stack down; a later load produces no
		// loadStarted, even after idling.
		GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event("#eb.lifecycle", "destroy", null, null));
		advertising.load("interstitial", "after", null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(heard("interstitial after loadStarted"));
		// The stack is already destroyed through the bus, so tearDown must not destroy it again.
		advertising = null;
	}

	@Test
	public void customSuppressionRuleHoldsBackTheLoad() throws Exception
	{
		advertising = create(fullConfig(",\"suppressionRules\":{\"lastGameEndTimeInMs\":60000}"));
		// The rule key names a custom property with the same key; setting it to now puts the load
		// inside the 60000 ms window.
		advertising.setCustomProperties(Collections.<String, Object>singletonMap("lastGameEndTimeInMs", System.currentTimeMillis()));
		advertising.load("interstitial", "inning", null);
		await(() -> heard("interstitial inning loadStarted Load suppressed"));
	}

	@Test
	public void disabledConfigGivesDummyAdvertising() throws Exception
	{
		// The top-level csdk.disabled.gluAds switch gives a stack whose load finishes with the
		// message "Dummy.".
		advertising = create("{\"csdk\":{\"disabled\":{\"gluAds\":true},\"gluAds\":{\"disabled\":{\"configUpdate\":true}}}}");
		advertising.load("interstitial", "inning", null);
		await(() -> heard("interstitial inning loadFinished Dummy."));
	}

	@Test
	public void configArrivesOverTheBusOrTheBundledOneAfterTheTimeout() throws Exception
	{
		// This subscriber answers each configRequested event with a reconfigure command whose
		// jsonConfig disables gluAds. That command is how the stack below receives its config.
		Object responder = GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "config", Collections.singletonList("#csdk.gluAds.evt"),
				(bus, t, id, evt) -> {
					if ("configRequested".equals(evt.action))
						bus.publish(t, new GluEventBus.Event("#csdk.gluAds", "reconfigure", null,
								Collections.<String, Object>singletonMap("jsonConfig", "{\"csdk\":{\"disabled\":{\"gluAds\":true}}}")));
				});
		// This config leaves configUpdate on and gives no networks; the config that arrives over
		// the bus decides the outcome.
		advertising = create(config(COMPONENTS + "," + MOPUB));
		advertising.load("interstitial", "inning", null);
		await(() -> heard("interstitial inning loadFinished Dummy."));
		GluEventBus.SHARED.unsubscribe(responder);
		// The responder is gone before the second stack is built, so nobody answers that stack's
		// config request.
		advertising.destroy();

		events.clear();
		// timeoutInSec 0.5: with no answer on the bus, the bundled config is used once half a
		// second has passed.
		advertising = create(config("\"configUpdate\":{\"timeoutInSec\":0.5}," + COMPONENTS + "," + MOPUB + "," + NETWORKS));
		advertising.load("interstitial", "inning", null);
		// MOPUB configures a reward only for "bonus", so "inning" gives null.
		assertNull(advertising.getReward("rewardedInterstitial", "inning"));
		// idleFor moves the main looper's clock on by one second, past the 0.5 s timeout, so the
		// delayed switch to the bundled config runs and the held load can finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> heard("interstitial inning loadFinished"));
		// A key missing from a map that is there gives the default.
		assertEquals("rv-1", ConfigUtil.getObject(Collections.singletonMap("moPub", Collections.emptyMap()), "moPub.rewardedInterstitial", "rv-1"));
	}

	@Test(expected = RuntimeException.class)
	public void badBundledConfigThrowsToTheCaller()
	{
		// "{not json" cannot be parsed; the exception reaches the caller instead of a stack coming
		// back. The options map is null here.
		new GluAdsFactory().createAdvertising(() -> activity, "{not json", null);
	}
}
