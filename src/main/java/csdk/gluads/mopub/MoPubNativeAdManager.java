/*
 * Loads MoPub native ads per placement and hands their content to the game to render. load maps
 * the ad unit, then on the UI thread sends a MoPubNative request and keeps the resulting NativeAd
 * in mPlacementToLoadedAd. show takes the ad out, gives it a fresh identifier, moves it to
 * mIdentifierToShownAd and sends its text fields with the "showStarted" event. The game reports
 * impressions and clicks by that identifier and ends with discard, which destroys the ad and sends
 * "showFinished". A loaded ad serves a single show.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;

import csdk.gluads.DebugSettings;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridges MoPub native ads to IAdvertising. A loaded ad waits under its placement; show hands its
 * content to the game under a new identifier, by which the game then reports the impression and
 * the click, and discards it.
 */
public class MoPubNativeAdManager implements IAdvertising {
    public MoPubNativeAdManager(Callable<Activity> activityGetter,
                                Map<String, String> placementMapping, String defaultAdId,
                                KillSwitch killSwitch, DebugSettings debugSettings) {
        // Resolved once, so every request uses this activity.
        mActivity = Common.call(activityGetter);
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mPlacementToAdUnitId = Common.createMap();
        mPlacementToAdUnitId.putAll(placementMapping);
        mDefaultAdId = defaultAdId;
        // Only the kill switch and the debug settings go into the native request's local extras.
        mLocalExtras = Common.createMap();
        mLocalExtras.put("kill-switch", killSwitch);
        mLocalExtras.put("debug-settings", debugSettings);
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // True only while a finished ad waits for the placement; a request still in flight counts
        // as not loaded, so a load during it sends another request.
        return mPlacementToLoadedAd.containsKey(placement);
    }

    @Override
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        final String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
        // Null or "" ends the load with a "loadStarted" event carrying the error, and no request
        // is made.
        if (TextUtils.isEmpty(adUnitId)) {
            Exception e = new IllegalArgumentException("No mapping for " + placement + ".");
            mLog.e("NATIVE.LOAD.ERROR", "n", placement, "l", "moPub", "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "loadStarted", e, null));
            return;
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread; an ad already waiting gets "loadFinished" at once,
                // with no new request.
                if (isLoaded(advertisementType, placement, extra)) {
                    mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "loadFinished", null, null));
                    return;
                }
                mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "loadStarted", null, null));
                final MoPubNative request = new MoPubNative(mActivity, adUnitId, new MoPubNative.MoPubNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(NativeAd nativeAd) {
                        mLog.d("NATIVE.LOAD.OK", "n", placement, "l", "moPub");
                        // Overwrites any ad already stored for the placement, for example by an
                        // overlapping request.
                        mPlacementToLoadedAd.put(placement, nativeAd);
                        mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "loadFinished", null, null));
                    }

                    @Override
                    public void onNativeFail(MoPubErrorCode errorCode) {
                        mLog.d("NATIVE.LOAD.ERROR", "n", placement, "l", "moPub");
                        Exception e = new Exception("Failed to load ad: " + errorCode.toString());
                        // Nothing is stored on failure, so isLoaded stays false and the outcome is
                        // a "loadFinished" event carrying the error.
                        mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "loadFinished", e, null));
                    }
                });
                request.setLocalExtras(mLocalExtras);
                request.makeRequest();
            }
        });
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull final String placement, @Nullable Map<String, Object> extra) {
        // remove makes each loaded ad single-use: a second show with no load in between fails with
        // "Not ready".
        final NativeAd nativeAd = mPlacementToLoadedAd.remove(placement);
        if (nativeAd == null) {
            Exception e = new IllegalStateException("Not ready");
            mLog.e("NATIVE.SHOW.ERROR", "n", placement, "l", "moPub", "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "showStarted", e, null));
            return;
        }
        // A new identifier for each show; it is the key for later impression, click and discard
        // calls.
        final String identifier = Common.uuid();
        // The same map goes with both "showStarted" and "clicked", for example {identifier, title,
        // text, callToAction}, so the game can link a click to what it rendered.
        final Map<String, Object> content = Common.createMap();
        content.put("identifier", identifier);
        content.put("title", nativeAd.getTitle());
        content.put("text", nativeAd.getText());
        content.put("callToAction", nativeAd.getCallToAction());
        nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override
            public void onImpression() {
                // Impressions are only logged here; no placement event is sent for them.
                mLog.d("NATIVE.IMPRESSION", "n", placement, "l", "moPub", "id", identifier);
            }

            @Override
            public void onClick() {
                mLog.d("NATIVE.CLICK", "n", placement, "l", "moPub", "id", identifier);
                mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "clicked", null, content));
            }
        });
        mIdentifierToShownAd.put(identifier, new ShownAd(placement, nativeAd));
        mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", placement, "showStarted", null, content));
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        // An unknown or already discarded identifier is ignored.
        final ShownAd shown = mIdentifierToShownAd.get(identifier);
        if (shown != null) {
            shown.nativeAd.recordImpression();
        }
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        final ShownAd shown = mIdentifierToShownAd.get(identifier);
        if (shown != null) {
            shown.nativeAd.handleClick();
        }
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        // remove makes discard a one-time call: a second discard for the same identifier finds
        // nothing and sends no event.
        final ShownAd shown = mIdentifierToShownAd.remove(identifier);
        if (shown != null) {
            shown.nativeAd.destroy();
            // The placement comes from ShownAd, because the identifier alone does not carry it.
            mListener.get().onPlacementEvent(new PlacementEvent("nativeAdvertisement", shown.placement, "showFinished", null, null));
        }
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void destroy() {
        // The listener is detached first; then both waiting and shown ads are destroyed before the
        // maps are cleared.
        mListener.set(NullAdvertisingListener.INSTANCE);
        for (NativeAd nativeAd : mPlacementToLoadedAd.values()) {
            nativeAd.destroy();
        }
        for (ShownAd shown : mIdentifierToShownAd.values()) {
            shown.nativeAd.destroy();
        }
        mPlacementToLoadedAd.clear();
        mIdentifierToShownAd.clear();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        return null;
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping) {
    }

    /**
     * Pairs a shown ad with its placement so that discard can report "showFinished" under the
     * right placement.
     */
    private static final class ShownAd {
        final String placement;
        final NativeAd nativeAd;

        ShownAd(String placement, NativeAd nativeAd) {
            this.placement = placement;
            this.nativeAd = nativeAd;
        }
    }

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Activity mActivity;
    private final AtomicReference<IAdvertisingListener> mListener;
    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdId;
    private final Map<String, Object> mLocalExtras;
    /**
     * Concurrent because isLoaded and show may run on other threads than the UI-thread load
     * callback that fills it.
     */
    private final Map<String, NativeAd> mPlacementToLoadedAd = new ConcurrentHashMap<>();
    /**
     * Written by show and read by the impression, click and discard calls, which may arrive on
     * different threads.
     */
    private final Map<String, ShownAd> mIdentifierToShownAd = new ConcurrentHashMap<>();
}
