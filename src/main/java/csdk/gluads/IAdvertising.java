/*
 * Declares the calls the game makes on its ad system. It checks, loads and shows ads by type and
 * placement, and reports impressions and clicks or discards ads by identifier. It also covers
 * pause, resume and destroy, the user identifier, custom properties, and the internal consent and
 * reward updates.
 */
package csdk.gluads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Advertising as the game sees it: ads are loaded and shown by type and placement, and their
 * progress comes back through {@link IAdvertisingListener}.
 */
public interface IAdvertising {
    boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra);

    void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra);

    void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra);

    void setAdvertisingListener(@Nullable IAdvertisingListener listener);

    /**
     * Impression, click and discard take an identifier where the loading calls take a placement.
     */
    void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra);

    void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra);

    void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra);

    void destroy();

    void onPause();

    void onResume();

    void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra);

    void setCustomProperties(@Nullable Map<String, Object> properties);

    /**
     * Rewards are looked up by type and placement, while the internal reward list is keyed by
     * placement alone.
     */
    Reward getReward(@NonNull String advertisementType, @NonNull String placement);

    /**
     * Takes the same two flags that ConsentStatusHelper holds.
     */
    void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent);

    void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping);
}
