package csdk.gluapptracking;

/** Manages application tracking. */
public
interface IGluAppTracking
{
    /**
     * Track revenue.
     */
    void trackRevenueInUsd(double revenueInUsd);
    
    /**
     * Log an event.
     */
    void logEvent(String eventName);

    /**
     * Invoke this in Android application onPause for maximum tracking.
     */
    void onPause();

    /**
     * Invoke this in Android application onResume for maximum tracking.
     */
    void onResume();

    /**
     * Invoke this on application exit.
     */
    void destroy();


    /**
     * Internal method to retrieve unique App Tracking user identifier. This identifier is provided
     * by the App Tracking service itself.
     *
     * @param sdkName name of the App Tracking service.
     * @return the deviceID (unique user identifier) for the App Tracking service identified by sdkName.
     */
    String internal_getAppTrackingDeviceID(String sdkName);

    /**
     * @deprecated replaced by {@link #internal_getAppTrackingDeviceID(String)}, do not use.
     * 
     * Get unique App Tracking user identifier. This identifier is provided
     * by the App Tracking service itself.
     *
     * @return deviceID unique user identifier.
     */
    @Deprecated String getAppTrackingDeviceID();
}
