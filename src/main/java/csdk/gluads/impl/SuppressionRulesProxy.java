/*
 * Gates interstitial load and show on a JavaScript rule check and forwards every other call to the
 * next IAdvertising via AdvertisingProxy. For each gated call it builds a JSON parameter object
 * and hands it, with the configured rules JSON, to "canLoadAd" or "canShowAd" in a bundled script
 * run by a JsEvaluator on the UI thread. A "true" result forwards the call; any other result
 * reports a suppression event to the listener. A script error lets the call through. The same
 * disabled flag makes load, show and destroy skip the script and evaluator entirely. Custom
 * properties and the last approved show time feed into later checks.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.jsevaluator.JsEvaluator;
import csdk.gluads.jsevaluator.interfaces.JsCallback;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;
import csdk.gluads.util.log.YLoggers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SuppressionRulesProxy extends AdvertisingProxy {
    /**
     * Only this ad type is gated; any other advertisementType passes straight through.
     */
    private static final List<String> SUPPORTED_AD_TYPES = Arrays.asList("interstitial");

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Object lock = new Object();
    /**
     * Assigned inside a task posted to the UI thread by the constructor, and never assigned when
     * rules are disabled.
     */
    private JsEvaluator mJsEvaluator;
    private final String mSuppressionRules;
    /**
     * Null when the package manager cannot find this package; sent as appInstallTimeInMs.
     */
    private final Long mInstallTimestamp;
    private final long mInitializationTimestamp;
    /**
     * Millisecond time at which the script last approved a show, or 0 if none has been approved;
     * sent as lastAdDismissedTimeInMs.
     */
    private AtomicLong mLastAdShownTimestamp;
    private String mSuppressionRulesEvaluatorJsScript;
    private final boolean mDebug;
    private final boolean mSuppressionRulesDisabled;
    /**
     * Collects every non-null map passed to setCustomProperties, with later keys overwriting
     * earlier ones.
     */
    private ConcurrentHashMap<String, Object> mCustomData;

    public SuppressionRulesProxy(Callable<Activity> activityGetter, @NonNull Map<String, Object> config, long initializationTimestamp) {
        // The activity from activityGetter, obtained through Common.call, serves as the Context
        // for assets, the package manager and the evaluator.
        final Context context = Common.call(activityGetter);
        // Rules are off when the map under "csdk.gluAds.disabled" has "suppressionRules" set to
        // true. Read first, as getSuppressionRulesFromConfig logs by it.
        this.mSuppressionRulesDisabled = ConfigUtil.getBoolean(ConfigUtil.getMap(config, "csdk.gluAds.disabled"), "suppressionRules");
        // Null when disabled; otherwise the JSON of the "csdk.gluAds.suppressionRules" map, or
        // "{}" when that map is absent.
        this.mSuppressionRules = getSuppressionRulesFromConfig(config);
        this.mDebug = ConfigUtil.getBoolean(config, "csdk.gluAds.debug.all");
        this.mLastAdShownTimestamp = new AtomicLong(0);
        this.mInitializationTimestamp = initializationTimestamp;
        this.mInstallTimestamp = getFirstInstallTime(context);
        this.mCustomData = new ConcurrentHashMap<>();
        // When disabled, neither the script nor the evaluator is created.
        if (!this.mSuppressionRulesDisabled) {
            this.mSuppressionRulesEvaluatorJsScript = getSuppressionRulesJsScriptAsString(context);
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator = new JsEvaluator(context);
                }
            });
        }
    }

    @Override
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        // Example: a "banner" load, or any load while disabled, is forwarded untouched.
        if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(advertisementType)) {
            super.load(advertisementType, placement, extra);
        } else if (isLoaded(advertisementType, placement, extra)) {
            super.listener().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadFinished", null, null));
        } else {
            // Parameters, the next IAdvertising and the listener are captured on the calling
            // thread. The decision arrives later in a callback.
            final String suppressionRulesParameters = buildSuppressionRulesParameters();
            final IAdvertising advertising = super.next();
            final IAdvertisingListener listener = super.listener();
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator.callFunction(
                            mSuppressionRulesEvaluatorJsScript,
                            new JsCallback() {
                                @Override
                                public void onResult(String result) {
                                    // Boolean.valueOf is true only for "true" ignoring case, so
                                    // "false", "1" or null all suppress the load.
                                    boolean load = Boolean.valueOf(result);
                                    if (load) {
                                        advertising.load(advertisementType, placement, extra);
                                    } else {
                                        // A suppressed load is reported as a loadStarted event
                                        // carrying the exception; next load is not called.
                                        listener.onPlacementEvent(new PlacementEvent("interstitial", placement, "loadStarted", new Exception("Load suppressed"), null));
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // A failed check does not block the ad: the load proceeds as
                                    // if the script had allowed it.
                                    mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", "moPub", "m", errorMessage);
                                    advertising.load(advertisementType, placement, extra);
                                }
                            },
                            "canLoadAd",
                            mSuppressionRules,
                            suppressionRulesParameters,
                            String.valueOf(mDebug));
                }
            });
        }
    }

    @Override
    public void show(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        if (mSuppressionRulesDisabled || !SUPPORTED_AD_TYPES.contains(advertisementType)) {
            super.show(advertisementType, placement, extra);
        } else if (!isLoaded(advertisementType, placement, extra)) {
            Exception exception = new IllegalStateException("Not ready");
            super.listener().onPlacementEvent(new PlacementEvent("interstitial", placement, "showStarted", exception, null));
        } else {
            final String suppressionRulesParameters = buildSuppressionRulesParameters();
            final IAdvertising advertising = super.next();
            final IAdvertisingListener listener = super.listener();
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator.callFunction(
                            mSuppressionRulesEvaluatorJsScript,
                            new JsCallback() {
                                @Override
                                public void onResult(String result) {
                                    boolean show = Boolean.valueOf(result);
                                    if (show) {
                                        // Stamped before forwarding, so the next rule check sees
                                        // this show in lastAdDismissedTimeInMs.
                                        mLastAdShownTimestamp.set(System.currentTimeMillis());
                                        advertising.show(advertisementType, placement, extra);
                                    } else {
                                        // A suppressed show is reported as a showStarted event
                                        // with an exception, mirroring a suppressed load.
                                        listener.onPlacementEvent(new PlacementEvent("interstitial", placement, "showStarted", new Exception("Show suppressed"), null));
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    mLog.w("SUPPRESSION_RULES.CHECK.FAILED", "l", "moPub", "m", errorMessage);
                                    // As with load, a script error lets the show through.
                                    advertising.show(advertisementType, placement, extra);
                                }
                            },
                            "canShowAd",
                            mSuppressionRules,
                            suppressionRulesParameters,
                            String.valueOf(mDebug));
                }
            });
        }
    }

    @Override
    public void destroy() {
        // The evaluator is torn down on the UI thread only when it was created. The next
        // IAdvertising is destroyed either way, directly on the calling thread.
        if (!mSuppressionRulesDisabled) {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mJsEvaluator.destroy();
                }
            });
        }
        super.next().destroy();
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> customProperties) {
        // A null map is ignored entirely and not forwarded to the next IAdvertising.
        if (customProperties != null) {
            synchronized (lock) {
                mCustomData.putAll(customProperties);
            }
            super.setCustomProperties(customProperties);
        }
    }

    /**
     * Reads the bundled script asset into one string. Returns an empty string if opening or
     * reading throws IOException.
     */
    private static String getSuppressionRulesJsScriptAsString(Context context) {
        InputStream file = null;
        String functionBodyStr = "";
        try {
            file = context.getAssets().open("js/SuppressionRulesEvaluator.js");
            int size = file.available();
            byte[] buffer = new byte[size];
            file.read(buffer);
            file.close();
            // Decoded with the platform default charset.
            functionBodyStr = new String(buffer);
        } catch (IOException e) {
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) { }
        }
        return functionBodyStr;
    }

    /**
     * Builds the JSON passed as the script's second argument. Custom data is added last, so a
     * custom property named, for example, "currentTimeInMs" replaces the built-in value.
     */
    private String buildSuppressionRulesParameters() {
        Map<String, Object> wrapper = Common.createMap();
        wrapper.put("appInstallTimeInMs", this.mInstallTimestamp);
        wrapper.put("currentLaunchTimeInMs", this.mInitializationTimestamp);
        wrapper.put("currentTimeInMs", System.currentTimeMillis());
        wrapper.put("lastAdDismissedTimeInMs", this.mLastAdShownTimestamp.get());
        wrapper.putAll(this.mCustomData);
        return JsonUtil.toJson(wrapper);
    }

    private String getSuppressionRulesFromConfig(@NonNull Map<String, Object> config) {
        String suppressionRules = null;
        // When disabled, this only logs the configuration and returns null.
        if (mSuppressionRulesDisabled) {
            YLoggers.sdkConfiguration(mLog, "suppressionRules", "l", "gluAds", "enabled", false);
        } else {
            Map<String, Object> suppressionRulesProp = ConfigUtil.getMap(config, "csdk.gluAds.suppressionRules");
            suppressionRules = (suppressionRulesProp != null)
                    ? JsonUtil.toJson(suppressionRulesProp)
                    : "{}";
        }
        return suppressionRules;
    }

    /**
     * PackageInfo.firstInstallTime in milliseconds since the epoch, or null if
     * NameNotFoundException is thrown.
     */
    private Long getFirstInstallTime(Context context) {
        Long timeInMs = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            timeInMs = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) { }
        return timeInMs;
    }
}
