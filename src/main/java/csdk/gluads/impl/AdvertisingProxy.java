/*
 * Base for one link in a chain placed in front of another IAdvertising: each advertising call goes
 * on to the next object, and each event that object reports comes back here and goes to this
 * proxy's own listener. init must run before any forwarded call, since the next object is null
 * until then; init also makes this proxy the next object's listener. A subclass can override
 * single methods to change calls or events, and use next() and listener() to continue the chain.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdvertisingProxy implements IAdvertising, IAdvertisingListener {
    /**
     * Never null: starts as the no-op listener and falls back to it when set to null.
     */
    private final AtomicReference<IAdvertisingListener> mListener;

    /**
     * Set only by init; every IAdvertising method here dereferences it.
     */
    private IAdvertising mNext;

    public AdvertisingProxy() {
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    }

    /**
     * Links the chain in both directions: calls go to next, and next's events come back through
     * this proxy's listener methods.
     */
    public void init(@NonNull IAdvertising next) {
        mNext = next;
        next.setAdvertisingListener(this);
    }

    public IAdvertising next() {
        return mNext;
    }

    /**
     * Read on each event, so a listener set later gets all events after that.
     */
    public IAdvertisingListener listener() {
        return mListener.get();
    }

    /**
     * Only need to care about {@link IAdvertising} methods here.
     */
    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return mNext.isLoaded(advertisementType, placement, extra);
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mNext.load(advertisementType, placement, extra);
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mNext.show(advertisementType, placement, extra);
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // Null becomes the no-op listener so event methods can call it unchecked.
        mListener.set(listener == null
                ? NullAdvertisingListener.INSTANCE
                : listener);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        mNext.onAdvertisementImpression(advertisementType, identifier, extra);
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        mNext.onAdvertisementClick(advertisementType, identifier, extra);
    }

    @Override
    public void destroy() {
        // Only forwards; this proxy's own listener is left as is.
        mNext.destroy();
    }

    @Override
    public void onPause() {
        mNext.onPause();
    }

    @Override
    public void onResume() {
        mNext.onResume();
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        mNext.setUserIdentifier(userIdentifier, extra);
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        mNext.discard(advertisementType, identifier, extra);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
        mNext.setCustomProperties(properties);
    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        return mNext.getReward(advertisementType, placement);
    }

    /**
     * Only need to proxy {@link IAdvertisingListener} methods here.
     */
    @Override
    public void onCustomActionReceived(@NonNull CustomAction action) {
        // Actions, events and rewards from the next object are passed up unchanged unless a
        // subclass overrides these methods.
        listener().onCustomActionReceived(action);
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent event) {
        listener().onPlacementEvent(event);
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
        listener().onRewardReceived(reward);
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
        // Consent and reward-list updates flow down the chain like the other calls.
        mNext.internal_updateGDPRConsent(gdprApplies, hasConsent);
    }

    @Override
    public void internal_updateRewardList(Map<String, Reward> placementToRewardMapping) {
        mNext.internal_updateRewardList(placementToRewardMapping);
    }
}
