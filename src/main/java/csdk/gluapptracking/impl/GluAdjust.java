/*
 * Sends app tracking to the Adjust SDK. init builds the SDK configuration and starts it. logEvent
 * and trackRevenueInUsd turn names into Adjust events through the name-to-token map. onPause and
 * onResume pass the activity lifecycle on. Attribution changes come back to the callback given to
 * init. Every call goes to Adjust's static methods, so all instances share one SDK state.
 */
package csdk.gluapptracking.impl;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.OnAttributionChangedListener;

import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;
import csdk.gluapptracking.Consts;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.eventbus.IAppTrackingCallback;

import java.util.Map;

/**
 * Forwards to Adjust's static API. Events are sent under the token that the mapping gives for
 * their name; revenue under the mapping's purchase event.
 */
public class GluAdjust implements IGluAppTracking {

    private final Context mContext;
    private final String mAppToken;
    private final Map<String, String> mEventNameToToken;
    private final boolean mIsDebug;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    public GluAdjust(Context context, String appToken, Map<String, String> eventNameToToken, boolean isDebug) {
        YLoggers.ctor(mLog, context, appToken, eventNameToToken, isDebug);
        // Only the application context is kept, whatever kind of context the caller passes.
        mContext = context.getApplicationContext();
        mAppToken = appToken;
        mEventNameToToken = eventNameToToken;
        mIsDebug = isDebug;
    }

    public void init(final IAppTrackingCallback callback) {
        // isDebug selects the sandbox environment; otherwise events go to production.
        AdjustConfig config = new AdjustConfig(mContext, mAppToken,
                mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        // The listener must be on the config before Adjust.onCreate receives it. It forwards each
        // campaign, tagged with the Adjust SDK constant.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                callback.onAttributionReceived(attribution.campaign, Consts.SDK_ADJUST);
            }
        });
        Adjust.onCreate(config);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void trackRevenueInUsd(double price) {
        YLoggers.method(mLog, price);
        // Revenue is sent under whatever token the mapping gives the purchase event name. With no
        // token mapped, nothing is sent. The currency is always USD.
        AdjustEvent event = createEvent(Consts.SDK_ADJUST_PURCHASE_EVENT);
        if (event != null) {
            event.setRevenue(price, "USD");
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void logEvent(String eventName) {
        YLoggers.method(mLog, eventName);
        AdjustEvent event = createEvent(eventName);
        if (event != null) {
            Adjust.trackEvent(event);
        }
    }

    /** Null, and a warning, for a name the mapping lacks. */
    private AdjustEvent createEvent(String eventName) {
        String token = mEventNameToToken.get(eventName);
        // An empty token counts as unmapped, just like a missing key, so in both cases the event
        // is skipped with a warning.
        if (TextUtils.isEmpty(token)) {
            mLog.w("ADJUST.EVENT.UNMAPPED", "name", eventName);
            return null;
        }
        return new AdjustEvent(token);
    }

    @Override
    public String getAppTrackingDeviceID() {
        String adid = Adjust.getAdid();
        // Until Adjust has an id, callers get an empty string, never null.
        return adid != null ? adid : "";
    }

    @Override
    public String internal_getAppTrackingDeviceID(String sdkType) {
        // The SDK type is ignored; the single Adjust id is returned.
        return getAppTrackingDeviceID();
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }
}
