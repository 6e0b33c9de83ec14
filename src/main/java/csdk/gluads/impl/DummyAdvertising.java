package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This implementation is for {@link IAdvertising} whose {@link #isLoaded} call will always return
 * false, and {@link #load} and {@link #show} call will always provide an unsupported event
 * {@link IAdvertisingListener#onPlacementEvent} call back.
 */
public class DummyAdvertising implements IAdvertising {
    /**
     * Never holds null: null and destroy both map to NullAdvertisingListener.
     */
    private final AtomicReference<IAdvertisingListener> listener;

    public DummyAdvertising() {
        listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return false;
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Load fails at once and synchronously on the caller's thread, as a "loadFinished" event
        // with UnsupportedOperationException, so callers are not left waiting for an event.
        this.listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement,
                "loadFinished", new UnsupportedOperationException("Dummy."), null));
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Show fails in the same way, as a "showFinished" event.
        this.listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement,
                "showFinished", new UnsupportedOperationException("Dummy."), null));
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        this.listener.set(listener == null
                ? NullAdvertisingListener.INSTANCE
                : listener);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    /**
     * After destroy, load and show still run but their events reach no one. A later
     * setAdvertisingListener attaches a listener again, since nothing here marks the object as
     * destroyed.
     */
    @Override
    public void destroy() {
        // Set NullListener seems to be more precise in terms of the nature of destroyed,
        // since there won't be any call back on listeners.
        this.listener.set(NullAdvertisingListener.INSTANCE);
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

    /**
     * Dummy cannot be discarded.
     */
    @Override
    public void discard(String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        // NOOP
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    /**
     * Dummy does not have a reward.
     */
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

}
