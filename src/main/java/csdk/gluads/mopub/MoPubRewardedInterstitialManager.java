/*
 * Adapts MoPub rewarded videos to the IAdvertising interface, turning placement names into MoPub
 * ad unit ids and MoPub callbacks back into PlacementEvent and Reward notifications. load and show
 * resolve the ad unit id, then do their MoPub work inside Common.runOnUIThread. Before calling
 * MoPub they record which placement asked for each ad unit id, so the inner RewardedVideoListener
 * can name the placement when callbacks arrive. show also picks one MoPub reward per placement.
 * That choice can come from the caller's extras, from the per-placement Reward table the SDK
 * keeps, or from a single offered reward. A completed video yields a Reward sent to the current
 * listener.
 */
package csdk.gluads.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.mopub.common.MediationSettings;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;

import csdk.gluads.CustomSettings;
import csdk.gluads.DebugSettings;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.KillSwitch;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class MoPubRewardedInterstitialManager implements IAdvertising {
    public MoPubRewardedInterstitialManager(Callable<Activity> activityGetter,
                                            Map<String, String> placementMapping, String defaultAdId,
                                            String userIdentifier,
                                            KillSwitch killSwitch, DebugSettings debugSettings,
                                            CustomSettings customSettings,
                                            Map<String, Reward> placementToRewardMapping) {
        // The activity is taken once here and reused by the onPause, onResume and destroy
        // lifecycle calls.
        mActivity = Common.call(activityGetter);

        // Starting with NullAdvertisingListener lets every event site call mListener.get() without
        // a null check before a listener is set.
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);

        mPlacementToAdUnitId = Common.createMap();
        mPlacementToAdUnitId.putAll(placementMapping);

        mDefaultAdId = defaultAdId;
        mUserIdentifier = new AtomicReference<>(userIdentifier);

        // These two maps are filled in load and show and read from MoPub callbacks, so they are
        // wrapped to be synchronized.
        mLoadRequestAdUnitIdToPlacement = Collections.synchronizedMap(Common.<String, String>createMap());
        mShowRequestAdUnitIdToPlacement = Collections.synchronizedMap(Common.<String, String>createMap());
        mPlacementToMoPubReward = Collections.synchronizedMap(Common.<String, MoPubReward>createMap());

        mPlacementToGluReward = new ConcurrentHashMap<String, Reward>();
        // The lock pairs with the ones in internal_updateRewardList and getReward, so a reader
        // never sees the table between its clear and its refill.
        synchronized (mPlacementToGluReward) {
            mPlacementToGluReward.putAll(placementToRewardMapping);
        }

        // One listener serves all ad units, so callbacks carry only an ad unit id and must be
        // mapped back to a placement.
        MoPubRewardedVideos.setRewardedVideoListener(new RewardedVideoListener());
    }

    @Override
    public boolean isLoaded(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        // The ad unit id comes from Common.get with mDefaultAdId as the third argument. A null
        // result reports not loaded without calling MoPub.
        final String placementId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
        return placementId != null && MoPubRewardedVideos.hasRewardedVideo(placementId);
    }

    @Override
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        final String placementId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
        // With no ad unit id, the failure is reported as a "loadStarted" event that carries the
        // exception. No MoPub call is made.
        if (TextUtils.isEmpty(placementId)) {
            Exception e = new IllegalArgumentException("No mapping for " + placement + ".");
            mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub", "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadStarted", e, null));
        } else {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // If MoPub already holds an ad for this unit, the call reports "loadFinished"
                    // at once. No "loadStarted" is sent and no request is made.
                    if (MoPubRewardedVideos.hasRewardedVideo(placementId)) {
                        mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", "n", placement, "l", "moPub");
                        mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadFinished", null, null));
                    } else {
                        String userId = mUserIdentifier.get();
                        // MoPub is never asked to load without a user id. setUserIdentifier turns
                        // an empty id into null, so clearing the id makes later loads fail here.
                        if (TextUtils.isEmpty(userId)) {
                            Exception e = new IllegalArgumentException("UserId is empty.");
                            mLog.e("REWARDED_INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub", "e", e);
                            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadStarted", e, null));
                        } else {
                            // The mapping must be stored before loadRewardedVideo, because the
                            // success or failure callback looks it up. If two placements share an
                            // ad unit id, for example both using the default, the later load
                            // overwrites the entry and callbacks report that placement.
                            mLoadRequestAdUnitIdToPlacement.put(placementId, placement);

                            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadStarted", null, null));

                            String keywords = Common.get(extra, "keywords");
                            // Only the keywords from extra and the user id are sent. The two
                            // middle request parameters are left null.
                            MoPubRewardedVideoManager.RequestParameters requestParameters = new MoPubRewardedVideoManager.RequestParameters(keywords, null, null, userId);
                            MoPubRewardedVideos.loadRewardedVideo(placementId, requestParameters);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void show(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        final String placementId = Common.get(mPlacementToAdUnitId, placement, mDefaultAdId);
        if (TextUtils.isEmpty(placementId)) {
            Exception e = new IllegalArgumentException("No mapping for " + placement + ".");
            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "e", e);
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "showStarted", e, null));
        } else {
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (MoPubRewardedVideos.hasRewardedVideo(placementId)) {
                        // The available rewards are copied into a new list, so findReward always
                        // gets a non-null list.
                        List<MoPubReward> rewardList = new ArrayList<>(MoPubRewardedVideos.getAvailableRewards(placementId));

                        String item = ConfigUtil.getString(extra, "reward");
                        // Checking getObject first keeps amount null when the "amount" key is
                        // absent, and a null amount matches any reward amount.
                        Long amount = ConfigUtil.getObject(extra, "amount") != null ? ConfigUtil.getLong(extra, "amount") : null;

                        MoPubReward reward = findReward(rewardList, placement, item, amount);

                        // When no reward fits, the offered rewards are logged as label and amount
                        // maps to show why the match failed. The ad is not shown.
                        if (reward == null) {
                            Exception e = new Exception("No reward");

                            List<Map<String, Object>> rewards = new ArrayList<>();
                            for (MoPubReward r : rewardList) {
                                rewards.add(mapFromReward(r));
                            }

                            mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "rewards", rewards, "e", e);
                            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "showStarted", e, null));
                        } else {
                            mLog.d("REWARDED_INTERSTITIAL.SHOW", "n", placement, "l", "moPub", "reward", mapFromReward(reward));
                            // The placement and chosen reward are recorded before showing. The
                            // started, clicked and closed callbacks use them to name the placement
                            // and attach item and amount data.
                            mShowRequestAdUnitIdToPlacement.put(placementId, placement);
                            mPlacementToMoPubReward.put(placement, reward);

                            // The reward is selected before showRewardedVideo, so the shown ad
                            // carries the reward picked above.
                            MoPubRewardedVideos.selectReward(placementId, reward);
                            MoPubRewardedVideos.showRewardedVideo(placementId);
                        }
                    } else {
                        // Showing an ad that has not loaded is reported as a "showStarted" event
                        // carrying the exception. A "showFinished" event is sent only by MoPub
                        // callbacks.
                        Exception e = new IllegalStateException("Not ready");
                        mLog.e("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub", "e", e);
                        mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "showStarted", e, null));
                    }
                }
            });
        }
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping) {
        // The clear and putAll run under the same lock as getReward, so a lookup sees either the
        // old table or the new one.
        synchronized (mPlacementToGluReward) {
            mPlacementToGluReward.clear();
            mPlacementToGluReward.putAll(placementToRewardMapping);
        }
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // A null listener is replaced by NullAdvertisingListener, which keeps the non-null rule
        // that event sites rely on.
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
        // The listener is dropped first, and the MoPub listener is unregistered next. This stops
        // any late callback from reaching the app during teardown. The pause, stop and destroy
        // lifecycle calls then run on the stored activity in that order.
        mListener.set(NullAdvertisingListener.INSTANCE);

        MoPubRewardedVideos.setRewardedVideoListener(null);

        onPause();

        MoPub.onStop(mActivity);
        MoPub.onDestroy(mActivity);
    }

    @Override
    public void onPause() {
        MoPub.onPause(mActivity);
    }

    @Override
    public void onResume() {
        MoPub.onResume(mActivity);
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        mLog.d("REWARDED_INTERSTITIAL.SET.USERID", "v", userIdentifier, "l", "moPub");
        // An empty id is stored as null, so both empty and null make load report "UserId is
        // empty".
        mUserIdentifier.set(TextUtils.isEmpty(userIdentifier) ? null : userIdentifier);
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(@NonNull final String advertisementType, @NonNull final String placement) {
        // Returns the SDK-side reward configured for the placement, or null. The advertisement
        // type is not used.
        synchronized (mPlacementToGluReward) {
            return mPlacementToGluReward.get(placement);
        }
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
    }

    // Picks the matching reward with the smallest amount.
    private static MoPubReward findReward(List<MoPubReward> rewards, String item, Number amount) {
        MoPubReward ret = null;
        if (rewards != null) {
            for (MoPubReward reward : rewards) {
                if (matchFilter(reward, item, amount)) {
                    if ((ret == null) || (reward.getAmount() < ret.getAmount())) {
                        ret = reward;
                    }
                }
            }
        }
        return ret;
    }

    private static Map<String, Object> mapFromReward(MoPubReward reward) {
        Map<String, Object> ret = Common.<String, Object>createMap();
        ret.put("n", reward.getLabel());
        ret.put("v", reward.getAmount());
        return ret;
    }

    /**
     * Labels are compared with TextUtils.equals, which is exact and case-sensitive and treats two
     * nulls as equal. Amounts are compared after intValue(), so a fractional amount is truncated
     * before comparing.
     */
    private static boolean matchFilter(MoPubReward reward, String item, Number amount) {
        boolean itemMatches = TextUtils.equals(item, reward.getLabel());
        boolean amountMatches = (amount == null) || (amount.intValue() == reward.getAmount());
        return itemMatches && amountMatches;
    }

    /**
     * Sources are tried in a fixed order. Example: with offered rewards coins/50, coins/10 and
     * gems/10, an app item "coins" and no amount picks coins/10, the smallest match. The same item
     * with amount 50 picks coins/50. The SDK table is used only when the app passed no item. When
     * neither source exists and no amount was passed, a lone offered reward is used. Otherwise the
     * result is null and the show fails.
     */
    private MoPubReward findReward(List<MoPubReward> rewards, String placement, String item, Number amount) {
        Reward gluReward = getReward("rewardedInterstitial", placement);
        MoPubReward ret = null;
        if (item != null) {
            mLog.d("REWARDED_INTERSTITIAL.REWARD", "source", "APP");
            ret = findReward(rewards, item, amount);
        } else if (gluReward != null) {
            mLog.d("REWARDED_INTERSTITIAL.REWARD", "source", "SDK");
            ret = findReward(rewards, gluReward.item, gluReward.amount);
        } else if (amount == null) {
            if (rewards.size() == 1) {
                mLog.d("REWARDED_INTERSTITIAL.REWARD", "source", "DEFAULT", "m", "Reward is not passed to the SDK.");
                ret = rewards.get(0);
            }
        }
        return ret;
    }

    /**
     * Returns null for an ad unit id that no load or show recorded. Callbacks then report a null
     * placement.
     */
    private String adUnitIdToPlacement(Map<String, String> adUnitToPlacementMap, String adUnitId) {
        return adUnitToPlacementMap.get(adUnitId);
    }

    /**
     * Returns an empty map when show recorded no reward for the placement, so events still carry a
     * non-null data map.
     */
    private Map<String, Object> placementToRewardData(String placement) {
        MoPubReward reward = mPlacementToMoPubReward.get(placement);

        Map<String, Object> rewardData = Common.<String, Object>createMap();
        if (reward != null) {
            rewardData.put("item", reward.getLabel());
            rewardData.put("amount", reward.getAmount());
        }
        return rewardData;
    }

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Activity mActivity;

    private final AtomicReference<IAdvertisingListener> mListener;

    private final Map<String, String> mPlacementToAdUnitId;
    private final String mDefaultAdId;

    private final AtomicReference<String> mUserIdentifier;

    /**
     * Entries are overwritten on each new load or show but never removed. A callback for an
     * earlier request on the same ad unit reports whichever placement was stored last.
     */
    private Map<String, String> mLoadRequestAdUnitIdToPlacement;
    private Map<String, String> mShowRequestAdUnitIdToPlacement;

    private Map<String, MoPubReward> mPlacementToMoPubReward;

    private final Map<String, Reward> mPlacementToGluReward;

    /**
     * Turns MoPub's per-ad-unit callbacks into placement events. Load outcomes are resolved
     * through the load map, and show outcomes through the show map.
     */
    private class RewardedVideoListener implements MoPubRewardedVideoListener {
        @Override
        public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
            String placement = adUnitIdToPlacement(mLoadRequestAdUnitIdToPlacement, adUnitId);

            mLog.d("REWARDED_INTERSTITIAL.LOAD.OK", "n", placement, "l", "moPub");

            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadFinished", null, null));
        }

        @Override
        public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            String placement = adUnitIdToPlacement(mLoadRequestAdUnitIdToPlacement, adUnitId);
            // A load failure is reported as "loadFinished" carrying an exception built from
            // MoPub's error code, not as a separate event.
            Exception e = new Exception("Failed to load ad: " + errorCode.toString());

            mLog.d("REWARDED_INTERSTITIAL.LOAD.ERROR", "n", placement, "l", "moPub");

            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "loadFinished", e, null));
        }

        @Override
        public void onRewardedVideoStarted(@NonNull String adUnitId) {
            String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
            // The reward data attached here is the reward selected in show for this placement.
            Map<String, Object> rewardData = placementToRewardData(placement);

            mLog.d("REWARDED_INTERSTITIAL.SHOW.START", "n", placement, "l", "moPub");

            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "showStarted", null, rewardData));
        }

        @Override
        public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode errorCode) {
            String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
            Exception e = new Exception("Failed to show ad: " + errorCode.toString());

            mLog.d("REWARDED_INTERSTITIAL.SHOW.ERROR", "n", placement, "l", "moPub");

            // A playback error ends the show with "showFinished" carrying the exception. No reward
            // data is attached.
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "showFinished", e, null));
        }

        @Override
        public void onRewardedVideoClicked(@NonNull String adUnitId) {
            String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
            Map<String, Object> rewardData = placementToRewardData(placement);

            mLog.d("REWARDED_INTERSTITIAL.CLICK", "n", placement, "l", "moPub");

            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "clicked", null, rewardData));
        }

        @Override
        public void onRewardedVideoClosed(@NonNull String adUnitId) {
            String placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitId);
            Map<String, Object> rewardData = placementToRewardData(placement);

            mLog.d("REWARDED_INTERSTITIAL.SHOW.OK", "n", placement, "l", "moPub");

            // Closing is reported as a successful "showFinished". Completion and rewarding are
            // handled separately in onRewardedVideoCompleted.
            mListener.get().onPlacementEvent(new PlacementEvent("rewardedInterstitial", placement, "showFinished", null, rewardData));
        }

        @Override
        public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward reward) {
            String placement = null;
            if (!adUnitIds.isEmpty()) {
                // MoPub passes a set of ad unit ids. Only the first element in the set's iteration
                // order is used to find the placement.
                placement = adUnitIdToPlacement(mShowRequestAdUnitIdToPlacement, adUnitIds.toArray(new String[adUnitIds.size()])[0]);
            }
            // A reward is granted only when a placement was found and MoPub marks the reward
            // successful. Each grant gets a fresh uuid with the label and amount reported by
            // MoPub.
            if (!TextUtils.isEmpty(placement) && reward.isSuccessful()) {
                mListener.get().onRewardReceived(new Reward(Common.uuid(), placement, "rewardedInterstitial", reward.getLabel(), reward.getAmount()));
            }
        }
    }

    /**
     * Holds the kill switch, debug and custom settings as public final fields, bundled as a MopPub
     * MediationSettings object.
     */
    public static final class VideoAdsMediationSettings implements MediationSettings {
        public VideoAdsMediationSettings(KillSwitch killSwitch, DebugSettings debugSettings, CustomSettings customSettings) {
            this.killSwitch = killSwitch;
            this.debugSettings = debugSettings;
            this.customSettings = customSettings;
        }

        public final KillSwitch killSwitch;
        public final DebugSettings debugSettings;
        public final CustomSettings customSettings;
    }
}
