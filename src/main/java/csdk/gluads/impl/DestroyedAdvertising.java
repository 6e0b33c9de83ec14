/*
 * Stands in for an advertising object after destruction: every call is accepted and ignored,
 * isLoaded gives false and getReward gives null. It keeps no listener, so it never raises events.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.Reward;

import java.util.Map;

class DestroyedAdvertising implements IAdvertising {
    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Always false, so nothing is ever reported as ready to show.
        return false;
    }

    /**
     * Load and show do nothing and send no completion event, since there is no listener to send it
     * to.
     */
    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    /**
     * The listener is dropped, so setting it any number of times has no effect.
     */
    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    /**
     * Can be called repeatedly with no effect.
     */
    @Override
    public void destroy() {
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
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // Null means no reward, as for a type with no handler.
        return null;
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping) {
    }
}
