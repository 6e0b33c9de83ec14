/*
 * Sends tracking calls to the Singular SDK through its static API. The constructor keeps the
 * credentials and the application context, and init builds the SDK configuration from them and
 * starts the SDK. Later revenue, event and lifecycle calls go straight to the Singular static
 * methods.
 */
package csdk.gluapptracking.impl;

import android.content.Context;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.eventbus.IAppTrackingCallback;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

public class GluSingular implements IGluAppTracking {

    private final Context mContext;
    private final String mApiKey;
    private final String mApiSecret;
    private final boolean mIsDebug;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    public GluSingular(Context context, String apiKey, String apiSecret, boolean isDebug) {
        // The API secret is masked so that it never reaches the log
        YLoggers.ctor(mLog, context, apiKey, "***", isDebug);
        // Holding the application context rather than the passed one keeps any Activity from being
        // retained.
        mContext = context.getApplicationContext();
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        mIsDebug = isDebug;
    }

    /**
     * The callback is not used; debug mode turns on SDK logging at debug level.
     */
    public void init(IAppTrackingCallback callback) {
        SingularConfig config = new SingularConfig(mApiKey, mApiSecret);
        if (mIsDebug) {
            config.enableLogging = true;
            config.logLevel = Log.DEBUG;
        }
        Singular.init(mContext, config);
    }

    @Override
    public void destroy() {
        //No impl at singular.
    }

    @Override
    public void trackRevenueInUsd(double price) {
        YLoggers.method(mLog, price);
        Singular.revenue("USD", price);
    }

    @Override
    public void logEvent(String eventName) {
        YLoggers.method(mLog, eventName);
        Singular.event(eventName);
    }

    /**
     * Always empty, so the event handler never publishes a device ID event for this back end.
     */
    @Override
    public String getAppTrackingDeviceID() {
        return "";
    }

    @Override
    public String internal_getAppTrackingDeviceID(String sdkType) {
        return "";
    }

    @Override
    public void onPause() {
        Singular.onActivityPaused();
    }

    @Override
    public void onResume() {
        Singular.onActivityResumed();
    }

}
