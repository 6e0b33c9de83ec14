/*
 * Opens Tapjoy offer walls on behalf of the ad interface, showing content on demand rather than
 * preloading it. show maps the caller's placement name to a Tapjoy placement ID, raises the
 * loading screen and requests content. A TapjoyListener built for that call then dismisses the
 * loading screen and reports showStarted or showFinished events. These go to the shared
 * advertising listener and to an optional MoPub offer-wall listener taken from extra. onPause and
 * onResume end and start the Tapjoy session when Tapjoy reports it is connected.
 */
package csdk.gluads.tapjoy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.offerwall.MoPubOfferWallListener;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class TapjoyOfferWallManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Starts as the no-op listener and is only set through setAdvertisingListener or destroy, so
     * callbacks can call get() without a null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);

    /**
     * Filled by putAll in the constructor, so later changes to the caller's map do not reach this
     * copy.
     */
    private final Map<String, String> mPlacementToPlacementId = Common.createMap();

    private final String mDefaultPlacementId;

    private final LoadingScreen mLoadingScreen;

    public TapjoyOfferWallManager(Map<String, String> placementMapping, String defaultPlacementId, LoadingScreen loadingScreen) {
        mPlacementToPlacementId.putAll(placementMapping);
        mDefaultPlacementId = defaultPlacementId;
        mLoadingScreen = loadingScreen;
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Reports true for every input, so callers go straight to show, which fetches the content
        // there.
        return true;
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mLog.d("OFFER_WALL.SHOW", "l", "tapjoy", "placement", placement);

        // Passes mDefaultPlacementId as the fallback for the lookup; if the resulting ID is still
        // empty or null, the error branch below runs instead of a Tapjoy request.
        String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);

        // The MoPub listener is optional; a non-listener object stored under this key makes the
        // cast throw ClassCastException.
        MoPubOfferWallListener moPubOfferWallListener = (MoPubOfferWallListener) Common.get(extra, "moPubOfferWallListener");

        if (TextUtils.isEmpty(placementId)) {
            mLoadingScreen.dismiss();

            Exception e = new IllegalArgumentException("No mapping for " + placement);
            mLog.e("OFFER_WALL.SHOW.ERROR", "l", "tapjoy", "placement", placement, "e", e);
            // A failed show is reported as a showStarted event carrying the exception, the same
            // event kind used for a successful show in onContentShow.
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", e, null));

            if (moPubOfferWallListener != null)
                moPubOfferWallListener.onAdFailed();

        } else {
            // Only the loading screen is posted to the UI thread; the content request below is
            // issued right away without waiting for it.
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingScreen.show();
                }
            });

            TJPlacementListener tapjoyListener = new TapjoyListener(placement, moPubOfferWallListener);
            TJPlacement tapjoyPlacement = Tapjoy.getPlacement(placementId, tapjoyListener);
            // The outcome arrives later through the TapjoyListener callbacks, which also take down
            // the loading screen.
            tapjoyPlacement.requestContent();
        }
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // Replacing null with the no-op listener keeps mListener.get() non-null.
        mListener.set(listener == null ? NullAdvertisingListener.INSTANCE : listener);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void destroy() {
        // Ends the Tapjoy session through onPause, then drops the listener so later Tapjoy
        // callbacks reach only the no-op listener.
        onPause();

        mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onPause() {
        if (Tapjoy.isConnected())
            Tapjoy.endSession();
    }

    @Override
    public void onResume() {
        if (Tapjoy.isConnected())
            Tapjoy.startSession();
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        mLog.d("OFFER_WALL.UPDATE.USER_ID", "l", "tapjoy", "userId", userIdentifier);

        // A null or empty ID leaves Tapjoy's user ID untouched.
        if (!TextUtils.isEmpty(userIdentifier))
            Tapjoy.setUserID(userIdentifier);
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {

    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // Reward lookups are not supported here and always return null.
        return null;
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping) {
    }

    /**
     * One instance per show call; it keeps the caller's placement name, not the Tapjoy ID, so
     * every event uses the name the caller passed in.
     */
    private class TapjoyListener implements TJPlacementListener {
        private final String mPlacement;

        private final MoPubOfferWallListener mMoPubOfferWallListener;

        public TapjoyListener(String placement, MoPubOfferWallListener moPubOfferWallListener) {
            mPlacement = placement;
            mMoPubOfferWallListener = moPubOfferWallListener;
        }


        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            // A successful request with no content is sent down the failure path with a made-up
            // TJError of code 0, so the caller still gets a failure event; when content is
            // available, onContentReady does the showing.
            if (!tjPlacement.isContentAvailable())
                onRequestFailure(tjPlacement, new TJError(0, "Content is not available for " + tjPlacement.getName()));
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            // The event uses the caller's placement name, while the log line uses the Tapjoy
            // placement name.
            mLoadingScreen.dismiss();

            Exception e = new Exception(tjError.message);
            mLog.e("OFFER_WALL.SHOW.ERROR", "l", "tapjoy", "placement", tjPlacement.getName(), "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showStarted", e, null));

            if (mMoPubOfferWallListener != null)
                mMoPubOfferWallListener.onAdFailed();
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            // Content is shown if the loading screen was never initialized or is still up. If the
            // screen was initialized but is no longer showing, the content is skipped and reported
            // through onContentDismiss, which gives showFinished with no showStarted before it.
            if (!mLoadingScreen.isInitialized() || mLoadingScreen.isShowing())
                tjPlacement.showContent();
            else
                onContentDismiss(tjPlacement);
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            // The loading screen stays up until the offer wall is actually on screen.
            mLoadingScreen.dismiss();

            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showStarted", null, null));

            if (mMoPubOfferWallListener != null)
                mMoPubOfferWallListener.onAdShown();
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            // Reached both on a real dismissal and when onContentReady skips the content.
            mListener.get().onPlacementEvent(new PlacementEvent("offerWall", mPlacement, "showFinished", null, null));

            if (mMoPubOfferWallListener != null)
                mMoPubOfferWallListener.onAdDismissed();
        }

        /**
         * Purchase and reward requests from Tapjoy are ignored.
         */
        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

        }
    }
}
