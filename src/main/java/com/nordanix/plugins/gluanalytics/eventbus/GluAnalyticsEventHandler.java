/*
 * Bridges an event bus and an Analytics instance in both directions. The static subscribe method
 * registers one handler on three channels: the SDK command channel, the lifecycle channel and the
 * global SDK channel. It keeps the token the bus returns. Incoming events reach handleEvent, which
 * reads fields from each event's data map and calls the matching Analytics method. In the other
 * direction, the IAnalyticsCallback methods turn analytics notifications into events published
 * with the stored token, and onDestroy ends the subscription with that same token.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.Event;
import com.nordanix.plugins.gluanalytics.eventbus.GluEventBus.IEventHandler;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import csdk.gluads.util.ConfigUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GluAnalyticsEventHandler implements IEventHandler, IAnalyticsCallback {

    private static final String ID_HANDLER = "@csdk.gluAnalytics";
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    /**
     * Outgoing channel for this handler's replies and notifications. It is not among the channels
     * passed to the bus in subscribe.
     */
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;
    /**
     * Filled by subscribe only after the bus returns it. The callback methods,
     * publishAnalyticsDeviceId and onDestroy all use it. On the disconnected bus it stays null.
     */
    private Object mToken;

    /**
     * The handler is built first and subscribed afterwards, so mToken is set only once
     * eventBus.subscribe returns. On a disconnected bus, the handler receives a "#me" event during
     * that call, which handleEvent ignores.
     */
    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object token, Analytics analytics) {
        GluAnalyticsEventHandler ret = new GluAnalyticsEventHandler(eventBus, analytics);
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK);
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, channels, ret);
        return ret;
    }

    /**
     * An instance created directly is not subscribed and keeps a null mToken; call subscribe to
     * get a registered one.
     */
    public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics) {
        mEventBus = eventBus;
        mAnalytics = analytics;
    }

    /**
     * Announces initialization on the "#sdk.evt" channel with the library name, version and the
     * given RevSDKVersion, then publishes the device id event, in that order.
     */
    @Override
    public void onInit(String deviceId, String source, String revSDKVersion) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("name", "GluAnalytics");
        data.put("version", "3.7.0-c116704");
        data.put("RevSDKVersion", revSDKVersion);
        mEventBus.publish(mToken, new Event("#sdk.evt", "initialized", null, data));
        publishAnalyticsDeviceId(deviceId, source);
    }

    /**
     * Ends the subscription made in subscribe, using the token stored there.
     */
    @Override
    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    /**
     * Publishes the new user id and rev id together as one "userIDChanged" event on the SDK event
     * channel.
     */
    @Override
    public void onUserIdChanged(String uid, String revID) {
        Map<String, Object> data = CollectionUtil.createMap();
        data.put("userID", uid);
        data.put("revID", revID);
        mEventBus.publish(mToken, new Event(CHANNEL_SDK_EVT, "userIDChanged", null, data));
    }

    /**
     * Passes the caller's map through unchanged as the data of an "error" event on "#eb.error".
     */
    @Override
    public void onError(Map<String, Object> data) {
        mEventBus.publish(mToken, new Event("#eb.error", "error", null, data));
    }

    /**
     * Dispatches first by channel, then by action. Each case reads named keys from the event's
     * data map through ConfigUtil and forwards them as arguments, so these key strings must match
     * what publishers send. Events on any channel other than the three checked here, such as the
     * "#me" notice from a disconnected bus, fall through and do nothing.
     */
    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, Event evt) {
        Map<String, Object> d = evt.data;
        if (CHANNEL_SDK.equals(evt.channel)) {
            // On the SDK channel every action must be known: an unlisted one reaches the default
            // case and throws UnsupportedOperationException. The lifecycle and global channels
            // instead ignore actions they do not list.
            switch (evt.action) {
                case "setUserID":
                    setUserIdentifier(d);
                    break;
                case "updatePPSValue":
                    String ppsField = ConfigUtil.getString(d, "field");
                    Object ppsValue = ConfigUtil.getObject(d, "val");
                    String ppsType = ConfigUtil.getString(d, "type");
                    String ppsAgg = ConfigUtil.getString(d, "agg");
                    mAnalytics.internal_updatePPSValue(ppsField, ppsValue, ppsType, ppsAgg);
                    break;
                case "updateDPSValue":
                    String dpsField = ConfigUtil.getString(d, "field");
                    Object dpsValue = ConfigUtil.getObject(d, "val");
                    String dpsType = ConfigUtil.getString(d, "type");
                    String dpsAgg = ConfigUtil.getString(d, "agg");
                    mAnalytics.internal_updateDPSValue(dpsField, dpsValue, dpsType, dpsAgg);
                    break;
                case "setRevID":
                    String revID = ConfigUtil.getString(d, "revID");
                    // A missing "disabled" key defaults to true.
                    boolean disabled = ConfigUtil.getBoolean(d, "disabled", true);
                    mAnalytics.internal_setRevID(revID, disabled, true);
                    break;
                case "trackRevenueInUSD":
                    // Only the price and the extra data map come from the event; the three middle
                    // arguments are always null on this path.
                    mAnalytics.trackRevenueInUsd(
                            ConfigUtil.getDouble(d, "price"),
                            null, null, null,
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logAdvertisementOpportunity":
                    mAnalytics.logAdvertisementOpportunity(
                            ConfigUtil.getString(d, "placement"),
                            ConfigUtil.getString(d, "rewardItem"),
                            ConfigUtil.getLong(d, "rewardAmount"),
                            ConfigUtil.getBoolean(d, "missed"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logAdvertisementLoaded":
                    mAnalytics.logAdvertisementLoaded(
                            ConfigUtil.getString(d, "placement"),
                            ConfigUtil.getString(d, "network"),
                            ConfigUtil.getBoolean(d, "success", true),
                            ConfigUtil.getString(d, "adType"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logAdvertisementShown":
                    mAnalytics.logAdvertisementShown(
                            ConfigUtil.getString(d, "placement"),
                            ConfigUtil.getString(d, "network"),
                            ConfigUtil.getString(d, "adType"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logAdvertisementClicked":
                    mAnalytics.logAdvertisementClicked(
                            ConfigUtil.getString(d, "placement"),
                            ConfigUtil.getString(d, "network"),
                            ConfigUtil.getString(d, "adType"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logAdvertisementDismissed":
                    mAnalytics.logAdvertisementDismissed(
                            ConfigUtil.getString(d, "placement"),
                            ConfigUtil.getString(d, "network"),
                            ConfigUtil.getString(d, "adType"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logInAppPurchaseInUSD":
                    mAnalytics.logInAppPurchaseInUsd(
                            ConfigUtil.getDouble(d, "price"),
                            ConfigUtil.getString(d, "sku"),
                            ConfigUtil.getString(d, "missionID"),
                            ConfigUtil.getString(d, "missionType"),
                            ConfigUtil.getString(d, "missionTier"),
                            ConfigUtil.getLong(d, "hc"),
                            ConfigUtil.getLong(d, "sc"),
                            ConfigUtil.getLong(d, "cumulativeSeconds"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logTutorialStepCompleted":
                    // The third argument is always null here; step name, step number and
                    // cumulative seconds come from the event.
                    mAnalytics.logTutorialStepCompleted(
                            ConfigUtil.getString(d, "stepName"),
                            ConfigUtil.getLong(d, "stepNumber"),
                            null,
                            ConfigUtil.getLong(d, "cumulativeSeconds"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logMissionStarted":
                    mAnalytics.logMissionStarted(
                            ConfigUtil.getString(d, "missionID"),
                            ConfigUtil.getString(d, "missionType"),
                            ConfigUtil.getString(d, "missionTier"),
                            ConfigUtil.getLong(d, "hc"),
                            ConfigUtil.getLong(d, "sc"),
                            ConfigUtil.getLong(d, "cumulativeSeconds"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logMissionFinished":
                    // One action covers both outcomes, chosen by TextUtils.isEmpty. A non-empty
                    // "failure" such as "timeout" routes to logMissionFailed with that string as
                    // the first argument. A null or empty one routes to logMissionCompleted with
                    // the same remaining fields.
                    String failure = ConfigUtil.getString(d, "failure");
                    if (!TextUtils.isEmpty(failure)) {
                        mAnalytics.logMissionFailed(
                                failure,
                                ConfigUtil.getString(d, "missionID"),
                                ConfigUtil.getString(d, "missionType"),
                                ConfigUtil.getString(d, "missionTier"),
                                ConfigUtil.getLong(d, "hc"),
                                ConfigUtil.getLong(d, "sc"),
                                ConfigUtil.getLong(d, "cumulativeSeconds"),
                                ConfigUtil.getMap(d, "data"));
                    } else {
                        mAnalytics.logMissionCompleted(
                                ConfigUtil.getString(d, "missionID"),
                                ConfigUtil.getString(d, "missionType"),
                                ConfigUtil.getString(d, "missionTier"),
                                ConfigUtil.getLong(d, "hc"),
                                ConfigUtil.getLong(d, "sc"),
                                ConfigUtil.getLong(d, "cumulativeSeconds"),
                                ConfigUtil.getMap(d, "data"));
                    }
                    break;
                case "logCurrencySink":
                    mAnalytics.logCurrencySink(
                            ConfigUtil.getLong(d, "amount"),
                            ConfigUtil.getString(d, "currency"),
                            ConfigUtil.getString(d, "item"),
                            ConfigUtil.getString(d, "itemCategory"),
                            ConfigUtil.getString(d, "missionID"),
                            ConfigUtil.getString(d, "missionType"),
                            ConfigUtil.getString(d, "missionTier"),
                            ConfigUtil.getLong(d, "hc"),
                            ConfigUtil.getLong(d, "sc"),
                            ConfigUtil.getLong(d, "cumulativeSeconds"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                case "logCurrencySource":
                    mAnalytics.logCurrencySource(
                            ConfigUtil.getLong(d, "amount"),
                            ConfigUtil.getString(d, "currency"),
                            ConfigUtil.getString(d, "source"),
                            ConfigUtil.getString(d, "sourceType"),
                            ConfigUtil.getString(d, "missionID"),
                            ConfigUtil.getString(d, "missionType"),
                            ConfigUtil.getString(d, "missionTier"),
                            ConfigUtil.getLong(d, "hc"),
                            ConfigUtil.getLong(d, "sc"),
                            ConfigUtil.getLong(d, "cumulativeSeconds"),
                            ConfigUtil.getMap(d, "data"));
                    break;
                // The reply goes out through the eventBus and token passed into handleEvent, not
                // mEventBus and mToken. It is a "config" event on the SDK event channel carrying
                // appName and env. The braces scope the local variable to this case.
                case "getConfig":
                    {
                        String appName = mAnalytics.getAnalyticsApplicationName();
                        String appEnv = mAnalytics.getAnalyticsEnvironment();
                        Map<String, Object> data = CollectionUtil.createMap("appName", appName, "env", appEnv);
                        eventBus.publish(token, new Event(CHANNEL_SDK_EVT, "config", null, data));
                    }
                    break;
                case "getAnalyticsDeviceID":
                    {
                        // The id is answered with a published event rather than a return value.
                        // The source is null here, unlike in onInit, which passes on the source it
                        // received.
                        String deviceID = mAnalytics.getAnalyticsDeviceIdentifier();
                        publishAnalyticsDeviceId(deviceID, null); // event rather than cb
                    }
                    break;
                case "logCpuEvent":
                    mAnalytics.logCpuEvent(d);
                    break;
                // Same effect as the lifecycle channel's "destroy" action below; both call
                // Analytics.destroy.
                case "destroy":
                    mAnalytics.destroy();
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE.equals(evt.channel)) {
            switch (evt.action) {
                case "resume":
                    mAnalytics.onResume();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                case "destroy":
                    mAnalytics.destroy();
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(evt.channel)) {
            // The global "#sdk" channel acts only on setUserID, sharing setUserIdentifier with the
            // SDK channel's case.
            switch (evt.action) {
                case "setUserID":
                    setUserIdentifier(d);
                    break;
            }
        }
    }

    /**
     * Sends the device id as an "analyticsDeviceID" event on the SDK event channel. The id and
     * source entries go in through CollectionUtil.putIfNotEmpty rather than a plain put.
     */
    private void publishAnalyticsDeviceId(String deviceId, String source) {
        Map<String, Object> data = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(data, "id", deviceId);
        CollectionUtil.putIfNotEmpty(data, "source", source);
        mEventBus.publish(mToken, new Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, data));
    }

    /**
     * Reads only the "id" key. Used by the setUserID action on both the SDK and the global
     * channel.
     */
    private void setUserIdentifier(Map<String, Object> data) {
        mAnalytics.setUserIdentifier(ConfigUtil.getString(data, "id"));
    }
}
