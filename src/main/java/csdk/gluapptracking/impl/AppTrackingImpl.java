/*
 * Fans each tracking call out to a set of tracking back ends held in a map keyed by SDK type. init
 * starts the back ends that need a callback and then reports initialization through that callback.
 * destroy tears every back end down, empties the map and reports back, so later calls reach no
 * back end.
 */
package csdk.gluapptracking.impl;

import android.text.TextUtils;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.eventbus.IAppTrackingCallback;
import csdk.gluapptracking.util.Common;

import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {

    private IAppTrackingCallback                        mCallback;
    /**
     * Keys are SDK type names; internal_getAppTrackingDeviceID looks handlers up by them, e.g.
     * "adjust" or "singular".
     */
    private final Map<String, IGluAppTracking>          mHandlers = Common.createMap();

    public AppTrackingImpl(Map<String, IGluAppTracking> handlers) {
        mHandlers.putAll(handlers);
    }

    /**
     * callback must be non-null, since onInit is called on it after the back ends start; back ends
     * of any other type are not initialized here.
     */
    public void init(IAppTrackingCallback callback) {
        for (IGluAppTracking handler : mHandlers.values()) {
            if (handler instanceof GluAdjust) {
                ((GluAdjust) handler).init(callback);
            }
            if (handler instanceof GluSingular) {
                ((GluSingular) handler).init(callback);
            }
        }
        mCallback = callback;
        mCallback.onInit("1.5.2-7744601");
    }

    @Override
    public void destroy() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.destroy();
        }
        mHandlers.clear();
        // A destroy before init has no callback to notify.
        if (mCallback != null) {
            mCallback.onDestroy();
        }
    }


    @Override
    public void trackRevenueInUsd(double price) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.trackRevenueInUsd(price);
        }
    }

    @Override
    public void logEvent(String eventName) {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.logEvent(eventName);
        }
    }

    @Override
    public String getAppTrackingDeviceID() {
        // If several back ends return an ID, the one seen last in map iteration wins; with none,
        // the result is the empty string.
        String appTrackingDeviceId = "";
        for (IGluAppTracking handler : mHandlers.values()) {
            String deviceId = handler.getAppTrackingDeviceID();
            if (!TextUtils.isEmpty(deviceId)) {
                appTrackingDeviceId = deviceId;
            }
        }
        return appTrackingDeviceId;
    }

    @Override
    public void onPause() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IGluAppTracking handler : mHandlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public String internal_getAppTrackingDeviceID(String sdkType) {
        IGluAppTracking handler = mHandlers.get(sdkType);
        // No handler configured for this SDK type (or already destroyed)
        if (handler == null) {
            return "";
        }
        return handler.getAppTrackingDeviceID();
    }
}
