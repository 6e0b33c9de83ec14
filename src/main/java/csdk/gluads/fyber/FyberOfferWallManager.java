/*
 * Shows a Fyber offer wall on demand. show maps the game placement to a Fyber placement id,
 * falling back to the default id. Then, on the UI thread, it raises the loading screen and asks
 * OfferWallRequester for the wall. On success it registers a watcher for the wall's activity,
 * starts that activity and reports "showStarted". Every failure goes through failed. Events go to
 * the listener held in mListener and, when the extras carry one, to a MoPubOfferWallListener,
 * which is how MoPubOfferWallManager learns the outcome. Nothing is fetched before show.
 */
package csdk.gluads.fyber;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.mopub.offerwall.MoPubOfferWallListener;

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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Offer-wall adapter that maps game placement names to Fyber placement ids. Fyber is asked for the
 * offer wall only when show is called; its activity is started over the game, and its end is the
 * dismissal.
 */
public class FyberOfferWallManager implements IAdvertising {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Starts as the do-nothing listener and is never set to null, so every callback calls it
     * without a check; destroy puts that same instance back.
     */
    private final AtomicReference<IAdvertisingListener> mListener = new AtomicReference<IAdvertisingListener>(NullAdvertisingListener.INSTANCE);

    /**
     * Called at each show and each user-id update, so the activity current at that moment is used
     * rather than one captured at construction.
     */
    private final Callable<Activity> mActivityGetter;

    private final String mAppId;

    /**
     * Filled once from the constructor's mapping with putAll; after that it is only read.
     */
    private final Map<String, String> mPlacementToPlacementId = Common.createMap();

    /**
     * Used for any placement with no entry in the mapping; if it is null or empty as well, show
     * fails with "No mapping".
     */
    private final String mDefaultPlacementId;

    /**
     * Passed to closeOnRedirect on every request.
     */
    private final boolean mShouldDismissOnRedirect;

    /**
     * Shown on the UI thread before each request; both the success callback and failed dismiss it.
     */
    private final LoadingScreen mLoadingScreen;

    public FyberOfferWallManager(Callable<Activity> activityGetter, String appId, Map<String, String> placementMapping,
                                 String defaultPlacementId, boolean shouldDismissOnRedirect, LoadingScreen loadingScreen) {
        mActivityGetter = activityGetter;
        mAppId = appId;
        mPlacementToPlacementId.putAll(placementMapping);
        mDefaultPlacementId = defaultPlacementId;
        mShouldDismissOnRedirect = shouldDismissOnRedirect;
        mLoadingScreen = loadingScreen;
    }

    /**
     * Always true, because the wall is requested only inside show, so there is never anything to
     * wait for.
     */
    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return true;
    }

    /**
     * Does nothing; the request happens in show.
     */
    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull final String placement, @Nullable Map<String, Object> extra) {
        mLog.d("OFFER_WALL.SHOW", "l", "fyber", "placement", placement);

        // Falls back to mDefaultPlacementId when the placement has no entry: with mapping {"store"
        // -> "P1"} and default "P0", "store" gives "P1" and "bonus" gives "P0".
        final String placementId = Common.get(mPlacementToPlacementId, placement, mDefaultPlacementId);

        // Set by MoPubOfferWallManager's Mediation when it routes a show here; when absent it is
        // null, and each later use checks for that.
        final MoPubOfferWallListener moPubOfferWallListener = (MoPubOfferWallListener) Common.get(extra, "moPubOfferWallListener");

        // TextUtils.isEmpty is true for both null and "", so an unmapped placement with no default
        // ends here, before the UI thread, the activity or Fyber are touched.
        if (TextUtils.isEmpty(placementId)) {
            failed(placement, new IllegalArgumentException("No mapping for " + placement), moPubOfferWallListener);
            return;
        }

        // The loading screen, the activity lookup and the Fyber request all run on the UI thread.
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                mLoadingScreen.show();
                // Looked up once per show; this activity makes the request, starts the wall and
                // supplies the application that the dismissal watcher is registered on.
                final Activity activity = Common.call(mActivityGetter);
                OfferWallRequester.create(new RequestCallback() {
                    @Override
                    public void onAdAvailable(Intent intent) {
                        mLoadingScreen.dismiss();
                        // The watcher is registered before startActivity, so the wall's
                        // destruction cannot happen before anything is listening; the intent's
                        // component is the activity it waits for.
                        onDismissed(activity.getApplication(), intent.getComponent(), placement, moPubOfferWallListener);
                        activity.startActivity(intent);

                        // Reported once the activity has been asked to start; failed sends the
                        // same event name but with an exception attached.
                        mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", null, null));
                        // The mediating listener turns this into its own "showStarted" and tries
                        // no further network.
                        if (moPubOfferWallListener != null)
                            moPubOfferWallListener.onAdShown();
                    }

                    @Override
                    public void onAdNotAvailable(AdFormat adFormat) {
                        // No fill is handled like a request error, so a mediating listener moves
                        // on to its next network.
                        failed(placement, new Exception("Offer wall is not available for " + placement), moPubOfferWallListener);
                    }

                    @Override
                    public void onRequestError(RequestError requestError) {
                        failed(placement, new Exception(requestError.getDescription()), moPubOfferWallListener);
                    }
                }).closeOnRedirect(mShouldDismissOnRedirect).withPlacementId(placementId).request(activity);
            }
        });
    }

    /**
     * Shared end of every unsuccessful show. It dismisses the loading screen, logs with the app
     * id, reports "showStarted" carrying the exception and then calls onAdFailed on the mediator,
     * if any. No "showFinished" follows a failure.
     */
    private void failed(String placement, Exception e, MoPubOfferWallListener moPubOfferWallListener) {
        mLoadingScreen.dismiss();
        mLog.e("OFFER_WALL.SHOW.ERROR", "l", "fyber", "app", mAppId, "placement", placement, "e", e);
        mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showStarted", e, null));

        if (moPubOfferWallListener != null)
            moPubOfferWallListener.onAdFailed();
    }

    /**
     * Reports the dismissal once the offer wall's activity is destroyed.
     */
    private void onDismissed(final Application application, final ComponentName offerWall, final String placement,
                             final MoPubOfferWallListener moPubOfferWallListener) {
        // A new watcher for each successful show, attached to the application so that it sees the
        // destruction of an activity this class did not create.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Matching on the component name means only the wall's own activity counts; any
                // other activity destroyed in the meantime is ignored.
                if (offerWall.equals(activity.getComponentName())) {
                    // Unregistering first makes the watcher fire only once and keeps it off the
                    // application after the wall closes.
                    application.unregisterActivityLifecycleCallbacks(this);
                    mListener.get().onPlacementEvent(new PlacementEvent("offerWall", placement, "showFinished", null, null));
                    if (moPubOfferWallListener != null)
                        moPubOfferWallListener.onAdDismissed();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // A null argument becomes the do-nothing listener, keeping mListener non-null.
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
        // Only detaches the listener; a wall that is already open still reports its dismissal, but
        // to the do-nothing listener.
        mListener.set(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setUserIdentifier(@Nullable final String userIdentifier, @Nullable Map<String, Object> extra) {
        mLog.d("OFFER_WALL.UPDATE.USER_ID", "l", "fyber", "userId", userIdentifier);

        // A null or empty id leaves the current Fyber user id unchanged.
        if (!TextUtils.isEmpty(userIdentifier)) {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Fyber is started here with the app id and the current activity before the id
                    // is set; no other method of this class starts it.
                    Fyber.with(mAppId, Common.call(mActivityGetter)).start().updateUserId(userIdentifier);
                }
            });
        }
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // This class keeps no rewards, so every placement gets null.
        return null;
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping) {
    }
}
