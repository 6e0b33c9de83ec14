/*
 * Bridges the event bus and an IGluAppTracking instance in both directions. subscribe builds the
 * handler, registers it on the SDK command channel and the lifecycle channel, and keeps the
 * returned token in mToken. handleEvent then turns incoming actions into calls on the tracking
 * object. In the other direction, the callback methods publish initialization, attribution and
 * device ID results as events, and onDestroy drops the subscription with the same token.
 */
package csdk.gluapptracking.eventbus;

import android.text.TextUtils;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GluAppTrackingEventHandler implements GluEventBus.IEventHandler, IAppTrackingCallback {
    private static final String CHANNEL_SDK_EVT                 = "#csdk.gluAppTracking.evt";
    private static final String CHANNEL_SDK                     = "#csdk.gluAppTracking";
    private static final String CHANNEL_LIFECYCLE_EVT           = "#lifecycle.evt";
    private static final String ID_HANDLER = "@csdk.gluAppTracking";

    private final GluEventBus       mEventBus;
    private final IGluAppTracking               mAppTracking;

    /**
     * Subscription token returned by the bus, used later for publishing and unsubscribing; null
     * when the bus is disconnected.
     */
    private Object                  mToken;

    private GluAppTrackingEventHandler(GluEventBus eventBus, IGluAppTracking appTracking) {
        mEventBus = eventBus;
        mAppTracking = appTracking;
    }

    public static GluAppTrackingEventHandler subscribe(GluEventBus eventBus, Object token, IGluAppTracking appTracking) {
        GluAppTrackingEventHandler ret = new GluAppTrackingEventHandler(eventBus, appTracking);
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT);
        // On a disconnected bus, subscribe calls handleEvent at once with a "#me" channel event,
        // before mToken is set; that event matches neither branch of handleEvent and is ignored.
        ret.mToken = eventBus.subscribe(token, ID_HANDLER, channels, ret);
        return ret;
    }


    @Override
    public void onInit(String version) {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        data.put("version", version);
        // Announced on "#sdk.evt" rather than on this handler's own event channel, with no sender.
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, data));
    }

    @Override
    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void onAttributionReceived(String campaignName, String sdkType) {
        publishAppTrackingAttribution(mEventBus, mToken, campaignName, sdkType);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event evt) {
        Map<String, ?> data = evt.data;
        if (CHANNEL_SDK.equals(evt.channel)) {
            // Any action on the SDK channel not listed here throws, whereas unknown lifecycle
            // actions below are silently ignored.
            switch (evt.action) {
                case "logEvent":
                    mAppTracking.logEvent(ConfigUtil.getString(data, "name"));
                    break;
                case "trackRevenueInUSD":
                    mAppTracking.trackRevenueInUsd(ConfigUtil.getDouble(data, "price"));
                    break;
                // Queries each SDK type separately, so up to two events can result; an SDK that
                // returns an empty ID produces no event.
                case "getAppTrackingDeviceID":
                    publishAppTrackingDeviceID(eventBus, token, mAppTracking.internal_getAppTrackingDeviceID("adjust"), "adjust");
                    publishAppTrackingDeviceID(eventBus, token, mAppTracking.internal_getAppTrackingDeviceID("singular"), "singular");
                    break;
                case "destroy":
                    mAppTracking.destroy();
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(evt.channel)) {
            switch (evt.action) {
                case "pause":
                    mAppTracking.onPause();
                    break;
                case "resume":
                    mAppTracking.onResume();
                    break;
                case "destroy":
                    mAppTracking.destroy();
                    break;
            }

        }
    }

    /**
     * Publishes nothing for a null or empty ID. The SDK type is upper-cased with a fixed locale so
     * the result does not depend on the device language, e.g. "singular" becomes "SINGULAR".
     */
    private void publishAppTrackingDeviceID(GluEventBus eventBus, Object token, String deviceID, String sdkType) {
        if (!TextUtils.isEmpty(deviceID)) {
            Map<String, Object> data = Common.createMap();
            data.put("id", deviceID);
            data.put("sdkType", sdkType.toUpperCase(Locale.US));
            eventBus.publish(token, new GluEventBus.Event(CHANNEL_SDK_EVT, "appTrackingDeviceID", null, data));
        }
    }


    /**
     * Same shape as the device ID event but keyed "campaign"; an empty campaign name suppresses
     * the event, and sdkType must be non-null since it is upper-cased.
     */
    private void publishAppTrackingAttribution(GluEventBus eventBus, Object token, String campaignName, String sdkType) {
        if (!TextUtils.isEmpty(campaignName)) {
            Map<String, Object> data = Common.createMap();
            data.put("campaign", campaignName);
            data.put("sdkType", sdkType.toUpperCase(Locale.US));
            eventBus.publish(token, new GluEventBus.Event(CHANNEL_SDK_EVT, "appTrackingAttribution", null, data));
        }
    }


}
