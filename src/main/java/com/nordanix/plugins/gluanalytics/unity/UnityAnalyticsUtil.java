/*
 * Static adapters that take an Analytics client plus flat string and primitive arguments, turn
 * them into the typed values the client expects, and forward each call with its arguments in the
 * same order. Every method except logEvent only converts its preformatted custom dimensions, a
 * JSON object text, into a map through toMap(String) before delegating. logEvent also parses its
 * numeric value and revenue from strings. A second toMap turns an alternating key/value string
 * array into a map. No state is kept between calls, so the methods can be called in any order.
 */
package com.nordanix.plugins.gluanalytics.unity;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;

import java.util.Map;

import org.json.JSONException;

public class UnityAnalyticsUtil {

	/*
	 * -----------------------------------------------------------------------
	 * Progress
	 * -----------------------------------------------------------------------
	 */

	public static void logEvent(final Analytics client, final String action, final String category,
			final String subCategory, final String customTag, final String sValue,
			final String sRevenue, final String preformattedCustomDimensions) {

		// An empty or null string yields a null Long rather than zero, so the client gets no value
		// at all. "42" becomes 42L, while text such as "4.2" or "abc" makes Long.parseLong throw
		// NumberFormatException before the client is called.
		final Long value = !TextUtils.isEmpty(sValue) ? Long.parseLong(sValue) : null;
		// Revenue follows the same rule as value: null or empty gives null, and any non-integer
		// text throws before anything is logged.
		final Long revenue = !TextUtils.isEmpty(sRevenue) ? Long.parseLong(sRevenue) : null;
		// Parsed before the delegate call, so malformed dimension JSON aborts the event with an
		// unchecked exception instead of logging it without dimensions.
		final Map<String, Object> customDimensionsMap = toMap(preformattedCustomDimensions);

		client.logEvent(action, category, subCategory, customTag, value, revenue,
				customDimensionsMap);
	}

	/*
	 * -----------------------------------------------------------------------
	 * Monetization
	 * -----------------------------------------------------------------------
	 */

	public static void trackRevenueInUsd(final Analytics client, final double amount,
			final String preformattedCustomDimensions) {

		// A null or empty dimensions string reaches the client as a null map, not an empty one;
		// the same holds for every method below.
		client.trackRevenueInUsd(amount, toMap(preformattedCustomDimensions));
	}

	public static void logInAppPurchaseInUsd(final Analytics client, double amount,
			String itemName, String sink, String source, String subSource,
			long hard, long soft, long secondsInGame, String preformattedCustomDimensions) {

		client.logInAppPurchaseInUsd(amount, itemName, sink, source, subSource, hard, soft,
				secondsInGame, toMap(preformattedCustomDimensions));
	}

	/*
	 * -----------------------------------------------------------------------
	 * Standard
	 * -----------------------------------------------------------------------
	 */

	public static void logTutorialStepCompleted(final Analytics client, final String stepName,
			final long stepNumber, final String tutorialId, final long secondsInGame,
			final String preformattedCustomDimensions) {

		client.logTutorialStepCompleted(stepName, stepNumber, tutorialId, secondsInGame,
				toMap(preformattedCustomDimensions));
	}

	public static void logMissionStarted(final Analytics client, final String missionName, 
			final String missionType, final String source, final long hard, final long soft, 
			long secondsInGame, final String preformattedCustomDimensions) {
		
		client.logMissionStarted(missionName, missionType, source, hard, soft, secondsInGame,
				toMap(preformattedCustomDimensions));
	}

	public static void logMissionFailed(final Analytics client, final String reasonForFailure, 
			final String missionName, final String missionType, final String source, 
			final long hard, long soft, long secondsInGame,
			final String preformattedCustomDimensions) {
		
		client.logMissionFailed(reasonForFailure, missionName, missionType, source, hard, soft, 
				secondsInGame, toMap(preformattedCustomDimensions));
	}

	public static void logMissionCompleted(final Analytics client, final String missionName, 
			final String missionType, final String source, final long hard, final long soft, 
			final long secondsInGame, final String preformattedCustomDimensions) {
		
		client.logMissionCompleted(missionName, missionType, source, hard, soft, secondsInGame,
				toMap(preformattedCustomDimensions));
	}

	public static void logCurrencySink(final Analytics client, final long quantity, 
			final String itemType, final String currencyType, final String itemName,
			final String missionName, final String missionType, final String source,
			final long hard, final long soft, final long secondsInGame, 
			final String preformattedCustomDimensions) {

		client.logCurrencySink(quantity, itemType, currencyType, itemName, missionName, missionType, 
				source, hard, soft, secondsInGame, toMap(preformattedCustomDimensions));
	}

	public static void logCurrencySource(final Analytics client, final long quantity,
			final String itemType, final String currencyType, final String itemName,
			final String missionName, final String missionType, final String source,
			final long hard, final long soft, final long secondsInGame, 
			final String preformattedCustomDimensions) {

		client.logCurrencySource(quantity, itemType, currencyType, itemName, missionName, missionType, 
				source, hard, soft, secondsInGame, toMap(preformattedCustomDimensions));
	}

	/*
	 * -----------------------------------------------------------------------
	 * Advertising
	 * -----------------------------------------------------------------------
	 */

	public static void logAdvertisementLoaded(final Analytics client, final String name,
			final String source, final boolean success, final String mediatorSource,
			final String preformattedCustomDimensions) {

		client.logAdvertisementLoaded(name, source, success, mediatorSource,
				toMap(preformattedCustomDimensions));
	}

	public static void logAdvertisementShown(final Analytics client, final String name,
			final String source, final String mediatorSource,
			final String preformattedCustomDimensions) {

		client.logAdvertisementShown(name, source, mediatorSource,
				toMap(preformattedCustomDimensions));
	}

	public static void logAdvertisementClicked(final Analytics client, final String name,
			final String source, final String mediatorSource,
			final String preformattedCustomDimensions) {

		client.logAdvertisementClicked(name, source, mediatorSource,
				toMap(preformattedCustomDimensions));
	}

	public static void logAdvertisementDismissed(final Analytics client, final String name,
			final String source, final String mediatorSource,
			final String preformattedCustomDimensions) {

		client.logAdvertisementDismissed(name, source, mediatorSource,
				toMap(preformattedCustomDimensions));
	}

	public static void logAdvertisementOpportunity(final Analytics client, final String placement,
			final String callToAction, final long secondsInGame, final boolean opportunityMissed,
			final String preformattedCustomDimensions) {

		client.logAdvertisementOpportunity(placement, callToAction, secondsInGame, opportunityMissed,
				toMap(preformattedCustomDimensions));
	}

	/*
	 * -----------------------------------------------------------------------
	 * Helpers
	 * -----------------------------------------------------------------------
	 */

	public static Map<String, Object> toMap(final String json) {
		// Stays null for null or empty input, and callers forward that null map unchanged.
		Map<String, Object> map = null;

		if (!TextUtils.isEmpty(json)) {
			try {
				// Nested objects and arrays come back as maps and lists;
				// CollectionUtil.parseJsonObject decides how numbers are typed on each API level.
				map = CollectionUtil.parseJsonObject(json);
			}
			catch (JSONException e) {
				// This method declares no checked exceptions, so the JSON failure leaves as the
				// unchecked throwable that Common.propagate returns.
				throw Common.propagate(e);
			}
		}

		return map;
	}

	/**
	 * Reads the array as key, value, key, value. Null or zero-length input returns null rather
	 * than an empty map.
	 */
	public static Map<String, String> toMap(final String[] nullableStrings) {
		Map<String, String> ret = null;
		if (nullableStrings != null && nullableStrings.length != 0) {
			ret = CollectionUtil.createMap();
			// Rounds the length down to an even number so a trailing key without a value is
			// dropped. For ["a","1","b"] the length 3 gives endIndex 2, one pass, and the result
			// {a=1}.
			final int endIndex = nullableStrings.length - (nullableStrings.length % 2);
			for (int i = 0; i < endIndex; i += 2) {
				// A repeated key keeps its last value, and null keys or values are stored as
				// given, since createMap builds a HashMap.
				ret.put(nullableStrings[i], nullableStrings[i + 1]);
			}
		}
		return ret;
	}
}
