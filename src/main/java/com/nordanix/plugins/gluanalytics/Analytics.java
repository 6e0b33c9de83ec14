/*
 * Combines several analytics services behind one object that the game calls. Each lifecycle,
 * logging, revenue, user-id and internal_ call is forwarded in list order to every implementation.
 * The three parameter getters answer from one getter supplied at construction. The game-event
 * methods hand this object and their arguments to AnalyticsHelper. With an event bus, the
 * constructor subscribes under a random key, and destroy unsubscribes that key before destroying
 * the services.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the game holds: every IAnalytics call goes to each implementation, the parameters come from
 * the getter, and the game-event calls are built by AnalyticsHelper. With an event bus, the app's
 * local broadcasts are logged through AnalyticsSubscriber.
 */
public class Analytics implements IAnalytics, IAnalyticsParametersGetter
{
	/**
	 * A copy of the constructor's list, so later changes to the caller's list don't change who is
	 * called. Its order is the order of every fan-out.
	 */
	private final List<IAnalytics> mAnalytics;
	private final IAnalyticsParametersGetter mParametersGetter;
	/**
	 * Null means no subscription was made, and destroy then skips unsubscribing.
	 */
	private final EventBus mEventBus;
	/**
	 * Random for each instance, so two Analytics objects on the same bus subscribe and unsubscribe
	 * without touching each other.
	 */
	private final UUID mSubscriberKey = UUID.randomUUID();
	/**
	 * Held here because the bus keeps its subscribers weakly.
	 */
	private final Subscriber mSubscriber;

	public Analytics(List<IAnalytics> analytics, IAnalyticsParametersGetter parametersGetter, EventBus eventBus)
	{
		mAnalytics = new ArrayList<>(analytics);
		mParametersGetter = parametersGetter;
		mEventBus = eventBus;
		// AnalyticsSubscriber gets the bus, this key and this object. Without a bus, nothing is
		// subscribed and mSubscriber stays null.
		mSubscriber = (eventBus != null) ? AnalyticsSubscriber.subscribe(eventBus, mSubscriberKey, this) : null;
	}

	@Override
	public void init(IAnalyticsCallback callback)
	{
		// Every implementation gets the same callback. An exception from one ends the loop, so the
		// ones after it are not initialised; the same holds for each fan-out below.
		for (IAnalytics analytics : mAnalytics)
			analytics.init(callback);
	}

	@Override
	public void destroy()
	{
		// Unsubscribing comes before the loop, so bus events stop reaching this object before its
		// services are destroyed.
		if (mEventBus != null)
			mEventBus.unsubscribe(mSubscriberKey);
		for (IAnalytics analytics : mAnalytics)
			analytics.destroy();
	}

	@Override
	public void onResume()
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.onResume();
	}

	@Override
	public void onPause()
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.onPause();
	}

	/**
	 * Not forwarded: sessions end through onPause.
	 */
	@Override
	@Deprecated
	public void stopSession()
	{
	}

	/**
	 * The arguments go to every implementation unchanged, and jsonData is the same map for each. A
	 * change one implementation makes to it is therefore seen by the ones after it.
	 */
	@Override
	public void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.logEvent(name, st1, st2, st3, value, level, jsonData);
	}

	@Override
	public void logCpuEvent(Map<String, ?> jsonData)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.logCpuEvent(jsonData);
	}

	@Override
	public void trackRevenueInUsd(double revenueUsd, String productKey, String productName, String paymentProvider, Map<String, ?> jsonData)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.trackRevenueInUsd(revenueUsd, productKey, productName, paymentProvider, jsonData);
	}

	/**
	 * Revenue with no product details: the product key, name and payment provider reach every
	 * implementation as null. For example, 0.99 and a map give trackRevenueInUsd(0.99, null, null,
	 * null, map).
	 */
	public void trackRevenueInUsd(double revenueUsd, Map<String, ?> jsonData)
	{
		trackRevenueInUsd(revenueUsd, null, null, null, jsonData);
	}

	@Override
	public void setUserIdentifier(String userIdentifier)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.setUserIdentifier(userIdentifier);
	}

	@Override
	public void internal_updatePPSValue(String field, Object value, String type, String subOp)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.internal_updatePPSValue(field, value, type, subOp);
	}

	@Override
	public void internal_updateDPSValue(String field, Object value, String type, String subOp)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.internal_updateDPSValue(field, value, type, subOp);
	}

	@Override
	public void internal_setRevID(String revID, boolean disabled, boolean synced)
	{
		for (IAnalytics analytics : mAnalytics)
			analytics.internal_setRevID(revID, disabled, synced);
	}

	/**
	 * None of the three getters consults the implementations. They answer only from the getter
	 * given to the constructor, so that getter must not be null when they are called.
	 */
	@Override
	public String getAnalyticsDeviceIdentifier()
	{
		return mParametersGetter.getAnalyticsDeviceIdentifier();
	}

	@Override
	public String getAnalyticsApplicationName()
	{
		return mParametersGetter.getAnalyticsApplicationName();
	}

	@Override
	public String getAnalyticsEnvironment()
	{
		return mParametersGetter.getAnalyticsEnvironment();
	}

	/**
	 * Each game-event method passes this object and its arguments unchanged to the matching
	 * AnalyticsHelper method.
	 */
	public void logInAppPurchaseInUsd(double price, String sku, String missionId, String missionType, String missionTier,
			long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logInAppPurchaseInUsd(this, price, sku, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	public void logTutorialStepCompleted(String stepName, long stepNumber, String tutorialId, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logTutorialStepCompleted(this, stepName, stepNumber, tutorialId, secondsInGame, data);
	}

	public void logMissionStarted(String missionId, String missionType, String missionTier,
			long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logMissionStarted(this, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	public void logMissionFailed(String failureReason, String missionId, String missionType, String missionTier,
			long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logMissionFailed(this, failureReason, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	public void logMissionCompleted(String missionId, String missionType, String missionTier,
			long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logMissionCompleted(this, missionId, missionType, missionTier, hcBalance, scBalance, secondsInGame, data);
	}

	public void logCurrencySink(long cost, String currencyName, String item, String itemCategory, String missionId, String missionType,
			String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logCurrencySink(this, cost, currencyName, item, itemCategory, missionId, missionType, missionTier,
				hcBalance, scBalance, secondsInGame, data);
	}

	public void logCurrencySource(long cost, String currencyName, String source, String sourceType, String missionId, String missionType,
			String missionTier, long hcBalance, long scBalance, long secondsInGame, Map<String, ?> data)
	{
		AnalyticsHelper.logCurrencySource(this, cost, currencyName, source, sourceType, missionId, missionType, missionTier,
				hcBalance, scBalance, secondsInGame, data);
	}

	public void logAdvertisementLoaded(String placement, String network, boolean success, String adType, Map<String, ?> data)
	{
		AnalyticsHelper.logAdvertisementLoaded(this, placement, network, success, adType, data);
	}

	public void logAdvertisementShown(String placement, String network, String adType, Map<String, ?> data)
	{
		AnalyticsHelper.logAdvertisementShown(this, placement, network, adType, data);
	}

	public void logAdvertisementClicked(String placement, String network, String adType, Map<String, ?> data)
	{
		AnalyticsHelper.logAdvertisementClicked(this, placement, network, adType, data);
	}

	public void logAdvertisementDismissed(String placement, String network, String adType, Map<String, ?> data)
	{
		AnalyticsHelper.logAdvertisementDismissed(this, placement, network, adType, data);
	}

	public void logAdvertisementOpportunity(String placement, String rewardItem, long rewardAmount, boolean missed, Map<String, ?> data)
	{
		AnalyticsHelper.logAdvertisementOpportunity(this, placement, rewardItem, rewardAmount, missed, data);
	}
}
