/*
 * Implements the tracking interface with no effect: every action is ignored, and both device ID
 * queries return the empty string, which the event handler treats as no ID.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;

public class DummyAppTracking implements IGluAppTracking {


    @Override
    public void destroy() {

    }



    @Override
    public void trackRevenueInUsd(double price) {

    }

    @Override
    public void logEvent(String eventName) {

    }

    @Override
    public String getAppTrackingDeviceID() {
        return "";
    }

    @Override
    public void onPause() {
        // no impl
    }

    @Override
    public void onResume() {
        // no impl
    }

    @Override
    public String internal_getAppTrackingDeviceID(String sdkType) {
        return "";
    }

}
