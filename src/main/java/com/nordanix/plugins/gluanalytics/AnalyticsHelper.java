/*
 * Builds analytics events for purchases, tutorial steps, missions, currency flows and ads, and
 * sends each one to the given IAnalytics through logEvent, with trackRevenueInUsd added for
 * purchases. Each public method copies the caller's data into a new map, then adds its own keys
 * through the private put helpers. The category goes in as st1 and the event kind as st2.
 * Long.MIN_VALUE marks an absent balance or step number, and a negative seconds-in-game value is
 * left out. Currency names choose between the HC, SC and TC variants of the economy events.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Static helper methods for logging events via an {@link IAnalytics} object.
 */
public class AnalyticsHelper
{
	public static void logInAppPurchaseInUsd(
			IAnalytics analytics,
			double price,
			String sku,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		// A new map is used, so the caller's map is only read. The named fields are written after
		// the caller's data is copied in.
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		CollectionUtil.putIfNotEmpty(jsonData, "iap_pack", sku);
		putMission(jsonData, missionId, missionType, missionTier);
		putBalance(jsonData, hcBalance, scBalance);
		putSecondsInGame(jsonData, secondsInGame);
		
		// The price goes in the numeric value slot after conversion with usdToCents. The category
		// and kind go in as st1 and st2.
		analytics.logEvent(
				null,
				"IAP",
				"IAP_SUCCESS",
				null,
				Conversion.usdToCents(price),
				null,
				jsonData);
		
		// Revenue gets the original USD amount. Its extra data is only the pack id, not the full
		// event map.
		analytics.trackRevenueInUsd(price, null, null, null, Collections.singletonMap("iap_pack", sku));
	}
	
	public static void logInAppPurchaseInCents(
			IAnalytics analytics,
			long price,
			String sku,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		// Converts cents to USD and delegates. The event value is then converted back to cents,
		// while revenue tracking receives the USD figure.
		logInAppPurchaseInUsd(
				analytics,
				Conversion.centsToUsd(price),
				sku,
				missionId,
				missionType,
				missionTier,
				hcBalance,
				scBalance, 
				secondsInGame,
				data);
	}
	
	public static void logTutorialStepCompleted(
			IAnalytics analytics,
			String stepName,
			long stepNumber,
			String tutorialId,
			long secondsInGame,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		// The step number is zero-padded to three digits ahead of the name, so step 7 named
		// "intro" gives "007_intro". Plain put replaces any "tid" in the caller's data.
		String tid = String.format(Locale.ENGLISH, "%03d_%s", stepNumber, stepName);
		jsonData.put("tid", tid);
		putSecondsInGame(jsonData, secondsInGame);
		
		// The step name becomes the event name, with an empty name mapped through emptyToNull.
		// Long.MIN_VALUE as the step number sends a null value slot instead of a number.
		analytics.logEvent(
				Common.emptyToNull(stepName),
				"PROG",
				"TUTORIAL_STEP_COMPLETED",
				null,
				null,
				stepNumber != Long.MIN_VALUE ? stepNumber : null,
				jsonData);
	}
	
	public static void logMissionStarted(
			IAnalytics analytics,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		// Started, failed and completed events differ only in the kind string passed as st2. Only
		// the failed variant supplies a reason.
		logMissionResolution(
				analytics,
				"MISSION_STARTED",
				null,
				missionId,
				missionType,
				missionTier,
				hcBalance,
				scBalance,
				secondsInGame,
				data);
	}
	
	public static void logMissionFailed(
			IAnalytics analytics,
			String failureReason,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		logMissionResolution(
				analytics,
				"MISSION_FAILED",
				failureReason,
				missionId,
				missionType,
				missionTier,
				hcBalance,
				scBalance,
				secondsInGame,
				data);
	}
	
	public static void logMissionCompleted(
			IAnalytics analytics,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		logMissionResolution(
				analytics,
				"MISSION_COMPLETED",
				null,
				missionId,
				missionType,
				missionTier,
				hcBalance,
				scBalance,
				secondsInGame,
				data);
	}
	
	public static void logCurrencySink(
			IAnalytics analytics,
			long cost,
			String currencyName,
			String item,
			String itemCategory,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		CollectionUtil.putIfNotEmpty(jsonData, "item", item);
		CollectionUtil.putIfNotEmpty(jsonData, "item_category", itemCategory);
		// The currency name is recorded under "cur" only for TC currencies, meaning any name other
		// than "hc" or "sc", null included. For HC and SC the event kind already identifies the
		// currency.
		CollectionUtil.putIf(jsonData, isTC(currencyName), "cur", currencyName);
		putMission(jsonData, missionId, missionType, missionTier);
		putBalance(jsonData, hcBalance, scBalance);
		putSecondsInGame(jsonData, secondsInGame);
		
		// The cost is sent as the value slot. For example, "hc" gives HC_SINK with no "cur" key,
		// while "gems" gives TC_SINK with cur="gems".
		analytics.logEvent(
				null,
				"ECO",
				currencyToSink(currencyName),
				null,
				cost,
				null,
				jsonData);
	}
	
	public static void logCurrencySource(
			IAnalytics analytics,
			long cost,
			String currencyName,
			String source,
			String sourceType,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		CollectionUtil.putIfNotEmpty(jsonData, "source", source);
		CollectionUtil.putIfNotEmpty(jsonData, "source_type", sourceType);
		CollectionUtil.putIf(jsonData, isTC(currencyName), "cur", currencyName);
		putMission(jsonData, missionId, missionType, missionTier);
		putBalance(jsonData, hcBalance, scBalance);
		putSecondsInGame(jsonData, secondsInGame);
		
		// Mirrors logCurrencySink but uses the SOURCE kinds and source/source_type keys.
		analytics.logEvent(
				null,
				"ECO",
				currencyToSource(currencyName),
				null,
				cost,
				null,
				jsonData);
	}
	
	public static void logAdvertisementLoaded(
			IAnalytics analytics,
			String placement,
			String network,
			boolean success,
			String adType,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		putAdInfo(jsonData, placement, network, adType);
		// The fill result is sent as the string "1" or "0", not as a boolean.
		jsonData.put("filled", success ? "1" : "0");
		
		analytics.logEvent(
				null,
				"AD",
				"AD_REQUEST",
				null,
				null,
				null,
				jsonData);
	}
	
	public static void logAdvertisementShown(
			IAnalytics analytics,
			String placement,
			String network,
			String adType,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		putAdInfo(jsonData, placement, network, adType);
		
		analytics.logEvent(
				null,
				"AD",
				"AD_IMPRESSION",
				null,
				null,
				null,
				jsonData);
	}
	
	public static void logAdvertisementClicked(
			IAnalytics analytics,
			String placement,
			String network,
			String adType,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		putAdInfo(jsonData, placement, network, adType);
		
		analytics.logEvent(
				null,
				"AD",
				"AD_CLICKED",
				null,
				null,
				null,
				jsonData);
	}
	
	public static void logAdvertisementDismissed(
			IAnalytics analytics,
			String placement,
			String network,
			String adType,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		putAdInfo(jsonData, placement, network, adType);
		
		analytics.logEvent(
				null,
				"AD",
				"AD_DISMISSED",
				null,
				null,
				null,
				jsonData);
	}
	
	public static void logAdvertisementOpportunity(
			IAnalytics analytics,
			String placement, 
			String rewardItem, 
			long rewardAmount, 
			boolean missed,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		
		// Network and ad type are fixed here rather than taken from the caller. The placement is
		// still passed through.
		putAdInfo(jsonData, placement, "moPub", "rewardedInterstitial");
		CollectionUtil.putIfNotEmpty(jsonData, "reward_item", rewardItem);
		// rewardAmount is autoboxed from a primitive before this call.
		CollectionUtil.putIfNotNull(jsonData, "reward_amount", rewardAmount);
		// Encoded as "1"/"0", like "filled" in load events.
		jsonData.put("missed", missed ? "1" : "0");
		
		analytics.logEvent(
				null,
				"AD",
				"AD_OPPORTUNITY",
				null,
				null,
				null,
				jsonData);
	}
	
	private static void putMission(
			Map<String, Object> json,
			String id,
			String type,
			String tier)
	{
		CollectionUtil.putIfNotEmpty(json, "mid", id);
		CollectionUtil.putIfNotEmpty(json, "mt", type);
		CollectionUtil.putIfNotEmpty(json, "tier", tier);
	}
	
	private static void putBalance(
			Map<String, Object> json,
			long hc,
			long sc)
	{
		// Long.MIN_VALUE means the balance is unknown and the key is omitted. Any other value,
		// zero and negatives included, is written.
		CollectionUtil.putIf(json, hc != Long.MIN_VALUE, "hc", hc);
		CollectionUtil.putIf(json, sc != Long.MIN_VALUE, "sc", sc);
	}
	
	private static void putSecondsInGame(Map<String, Object> json, long secondsInGame)
	{
		// Zero is kept and only negative values are dropped, unlike the MIN_VALUE test used for
		// balances.
		CollectionUtil.putIf(json, secondsInGame >= 0, "tig", secondsInGame);
	}

	
	private static boolean isHC(String currency)
	{
		// The constant is on the left, so a null currency gives false instead of throwing.
		return "hc".equals(currency);
	}
	
	private static boolean isSC(String currency)
	{
		return "sc".equals(currency);
	}
	
	private static boolean isTC(String currency)
	{
		// Anything that is neither "hc" nor "sc" counts as TC, null included.
		return !(isHC(currency) || isSC(currency));
	}
	
	private static String currencyToSink(String currency)
	{
		return isHC(currency) ? "HC_SINK" :
			isSC(currency) ? "SC_SINK" :
			"TC_SINK";
	}
	
	private static String currencyToSource(String currency)
	{
		return isHC(currency) ? "HC_SOURCE" :
			isSC(currency) ? "SC_SOURCE" :
			"TC_SOURCE";
	}
	
	private static void putAdInfo(Map<String, Object> json, String placement, String network, String adType)
	{
		CollectionUtil.putIfNotEmpty(json, "game_placement", placement);
		CollectionUtil.putIfNotEmpty(json, "network", network);
		CollectionUtil.putIfNotEmpty(json, "ad_type", adType);
	}
	
	private static void logMissionResolution(
			IAnalytics analytics,
			String resolution,
			String failureReason,
			String missionId,
			String missionType,
			String missionTier,
			long hcBalance,
			long scBalance,
			long secondsInGame,
			Map<String, ?> data)
	{
		Map<String, Object> jsonData = CollectionUtil.createMap();
		CollectionUtil.putAll(jsonData, data);
		putMission(jsonData, missionId, missionType, missionTier);
		putBalance(jsonData, hcBalance, scBalance);
		putSecondsInGame(jsonData, secondsInGame);
		
		// The resolution is sent as st2 and the failure reason as st3. An empty reason passes
		// through emptyToNull.
		analytics.logEvent(
				null,
				"PROG",
				resolution,
				Common.emptyToNull(failureReason),
				null,
				null,
				jsonData);
	}
}
