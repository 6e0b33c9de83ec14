/*
 * Takes network managers from localExtras in a fixed order, Fyber then Tapjoy, and skips absent
 * ones and DummyAdvertising placeholders. show only checks that the placement has an ad unit, then
 * starts a Mediation. Mediation hands the networks a copy of the extras that holds itself as their
 * listener; a network's failure advances to the next network, and its shown and dismissed reports
 * become this manager's own events. Pause, resume, user-id and destroy calls are passed on to
 * every kept network.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.offerwall.MoPubOfferWallListener;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.impl.DummyAdvertising;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * MoPub's offer wall, mediated over the Fyber and Tapjoy offer wall managers that the local extras
 * hold: a show goes to the first network, and to the next one each time a network fails. The
 * networks report back through the MoPubOfferWallListener passed in the "moPubOfferWallListener"
 * extra.
 */
public class MoPubOfferWallManager implements IAdvertising {
    public MoPubOfferWallManager(Callable<Activity> activityGetter,
                                 Map<String, String> placementMapping, String defaultAdUnitId,
                                 Map<String, Object> localExtras, LoadingScreen loadingScreen) {
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mPlacementToAdUnitId = Common.createMap();
        mPlacementToAdUnitId.putAll(placementMapping);
        mDefaultAdUnitId = defaultAdUnitId;
        mLoadingScreen = loadingScreen;
        mNetworks = new ArrayList<>();
        // Example: extras holding only a Tapjoy manager give [tapjoy]; if both entries are
        // placeholders the list is empty, so isLoaded is false and every show fails straight away.
        for (String key : new String[] {"fyberOfferWallManager", "tapjoyOfferWallManager"}) {
            final IAdvertising network = Common.get(localExtras, key);
            if (network != null && !(network instanceof DummyAdvertising)) {
                mNetworks.add(network);
            }
        }
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Nothing is preloaded; "loaded" just means at least one network was kept.
        return !mNetworks.isEmpty();
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mLog.d("OFFER_WALL.SHOW", "l", "moPub", "placement", placement);
        // The ad unit id is only checked for presence and is not passed on; each network maps the
        // placement itself.
        final String adUnitId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdUnitId);
        if (TextUtils.isEmpty(adUnitId)) {
            fail(placement, new IllegalArgumentException("No mapping for " + placement));
        } else {
            // A new Mediation for each show keeps each show's position in the network list
            // separate.
            new Mediation(placement, extra).next();
        }
    }

    /**
     * Also ends a mediation in which every network failed. It dismisses the loading screen a
     * network may have raised, then reports "showStarted" carrying the error.
     */
    private void fail(String placement, Exception e) {
        mLoadingScreen.dismiss();
        mLog.e("OFFER_WALL.SHOW.ERROR", "l", "moPub", "placement", placement, "e", e);
        mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", e, null));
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
        mListener.set(NullAdvertisingListener.INSTANCE);
        // Destroys the networks this manager kept.
        for (IAdvertising network : mNetworks) {
            network.destroy();
        }
    }

    @Override
    public void onPause() {
        for (IAdvertising network : mNetworks) {
            network.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IAdvertising network : mNetworks) {
            network.onResume();
        }
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        // Passed on unchanged; each network decides what to do with a null or empty id.
        for (IAdvertising network : mNetworks) {
            network.setUserIdentifier(userIdentifier, extra);
        }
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
     * One show, tried on each network in turn.
     */
    private class Mediation implements MoPubOfferWallListener {
        private final String mPlacement;
        private final Map<String, Object> mExtra;
        /**
         * Index of the next network to try; it only increases, so each network is tried at most
         * once per show.
         */
        private int mNext;

        Mediation(String placement, Map<String, Object> extra) {
            mPlacement = placement;
            mExtra = Common.shallowClone(extra);
            // Each network reads this object back under "moPubOfferWallListener" and reports
            // through it.
            mExtra.put("moPubOfferWallListener", this);
        }

        void next() {
            if (mNext < mNetworks.size()) {
                mNetworks.get(mNext++).show("offerWall", mPlacement, mExtra);
            } else {
                // Example with two networks that both fail: next() runs three times, trying index
                // 0, then 1, and on the third call 2 is not below the size, so the show fails.
                fail(mPlacement, new Exception("No offer wall network could show " + mPlacement));
            }
        }

        @Override
        public void onAdFailed() {
            // Each failure reported by a network moves on to the next network.
            next();
        }

        @Override
        public void onAdShown() {
            // Sent to this manager's listener; the network also reports the show to whatever
            // listener it holds itself.
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showStarted", null, null));
        }

        @Override
        public void onAdDismissed() {
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showFinished", null, null));
        }
    }

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final AtomicReference<IAdvertisingListener> mListener;
    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdUnitId;
    private final LoadingScreen mLoadingScreen;
    private final List<IAdvertising> mNetworks;
}
