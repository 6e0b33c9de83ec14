/*
 * Loads and shows MoPub interstitials per game placement. load maps the placement to an ad unit,
 * then on the UI thread creates a MoPubInterstitial, stores it in mPlacementToInterstitial in
 * place of any older one and starts it loading. show reads that map on the UI thread. A listener
 * per interstitial turns MoPub callbacks into placement events and removes the interstitial from
 * the map when it fails or is dismissed, so each show needs a fresh load. All events go through
 * the replaceable listener in mListener.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import csdk.gluads.CustomSettings;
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
 * Bridges MoPub interstitials to IAdvertising: one interstitial per placement, loaded under the
 * placement's ad unit and dropped once dismissed.
 */
public class MoPubInterstitialManager implements IAdvertising {
    public MoPubInterstitialManager(Callable<Activity> activityGetter,
                                    Map<String, String> placementMapping, String defaultAdId,
                                    KillSwitch killSwitch, DebugSettings debugSettings,
                                    CustomSettings customSettings) {
        // Resolved once here, so every interstitial this manager creates is bound to this activity
        // for the manager's lifetime.
        mActivity = Common.call(activityGetter);
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mPlacementToAdUnitId = Common.createMap();
        // Copied in once; the mapping is only read afterwards.
        mPlacementToAdUnitId.putAll(placementMapping);
        mDefaultAdId = defaultAdId;
        // Handed to MoPub as the interstitial adapters' local extras.
        mLocalExtras = Common.createMap();
        mLocalExtras.put("kill-switch", killSwitch);
        mLocalExtras.put("debug-settings", debugSettings);
        mLocalExtras.put("custom-settings", customSettings);
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // True only when an interstitial exists for the placement and MoPub reports it ready; one
        // that is still loading gives false.
        final MoPubInterstitial interstitial = mPlacementToInterstitial.get(placement);
        return interstitial != null && interstitial.isReady();
    }

    @Override
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        final String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
        // Covers null and "" alike. Such a placement is reported as a "loadStarted" event carrying
        // the error, and no interstitial is created.
        if (TextUtils.isEmpty(adUnitId)) {
            Exception e = new IllegalArgumentException("No mapping for " + placement + ".");
            mLog.e("INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub", "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadStarted", e, null));
            return;
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread: a placement that is already ready gets
                // "loadFinished" at once and keeps its interstitial, with no new request.
                if (isLoaded(advertisementType, placement, extra)) {
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadFinished", null, null));
                } else {
                    final MoPubInterstitial interstitial = new MoPubInterstitial(mActivity, adUnitId);
                    interstitial.setInterstitialAdListener(new InterstitialListener(placement));
                    interstitial.setKeywords(Common.<String>get(extra, "keywords"));
                    interstitial.setLocalExtras(mLocalExtras);
                    // Keeps at most one interstitial per placement; an older one, for example one
                    // still loading, is destroyed.
                    final MoPubInterstitial old = mPlacementToInterstitial.put(placement, interstitial);
                    if (old != null) {
                        old.destroy();
                    }
                    // Sent before load() is called, so it always comes ahead of the load result
                    // that InterstitialListener reports.
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "loadStarted", null, null));
                    interstitial.load();
                }
            }
        });
    }

    @Override
    public void show(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final MoPubInterstitial interstitial = mPlacementToInterstitial.get(placement);
                // A missing interstitial, one not ready, and show() returning false all give the
                // same "Not ready" error as a failed "showStarted"; a successful show is reported
                // later, by onInterstitialShown.
                if (interstitial == null || !interstitial.isReady() || !interstitial.show()) {
                    Exception e = new IllegalStateException("Not ready");
                    mLog.e("INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "e", e);
                    mListener.get().onPlacementEvent(new PlacementEvent("interstitial", placement, "showStarted", e, null));
                }
            }
        });
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void destroy() {
        // The listener is detached first, so any event raised while the interstitials are
        // destroyed goes to the do-nothing listener.
        mListener.set(NullAdvertisingListener.INSTANCE);
        for (MoPubInterstitial interstitial : mPlacementToInterstitial.values()) {
            interstitial.destroy();
        }
        // After clearing, isLoaded is false for every placement until the next load.
        mPlacementToInterstitial.clear();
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

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Activity mActivity;
    private final AtomicReference<IAdvertisingListener> mListener;
    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdId;
    private final Map<String, Object> mLocalExtras;
    /**
     * Concurrent because isLoaded may be called on any thread while load, show and the MoPub
     * callbacks change the map.
     */
    private final Map<String, MoPubInterstitial> mPlacementToInterstitial = new ConcurrentHashMap<>();

    /**
     * Created for each interstitial and carries the placement that its events are reported under.
     */
    private class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        private final String mPlacement;

        InterstitialListener(String placement) {
            mPlacement = placement;
        }

        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            mLog.d("INTERSTITIAL.LOAD.OK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "loadFinished", null, null));
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            // The two-argument remove drops the entry only if it still maps to this interstitial,
            // so a newer one put there by a later load for the same placement stays.
            mPlacementToInterstitial.remove(mPlacement, interstitial);
            interstitial.destroy();
            Exception e = new Exception("Failed to load ad: " + errorCode.toString());
            mLog.d("INTERSTITIAL.LOAD.ERROR", "n", mPlacement, "l", "moPub");
            // A failed load is reported as "loadFinished" with an exception; there is no separate
            // failure event name.
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "loadFinished", e, null));
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            mLog.d("INTERSTITIAL.SHOW.START", "n", mPlacement, "l", "moPub");
            // The successful show is reported here rather than in show, which reports only
            // failures.
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showStarted", null, null));
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            mLog.d("INTERSTITIAL.CLICK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "clicked", null, null));
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            // The dismissed interstitial leaves the map and is destroyed, so isLoaded is false for
            // the placement until it loads again.
            mPlacementToInterstitial.remove(mPlacement, interstitial);
            interstitial.destroy();
            mLog.d("INTERSTITIAL.SHOW.OK", "n", mPlacement, "l", "moPub");
            mListener.get().onPlacementEvent(new PlacementEvent("interstitial", mPlacement, "showFinished", null, null));
        }
    }
}
