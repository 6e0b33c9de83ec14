/*
 * Receives the ad system's custom actions, placement progress events and rewards granted.
 */
package csdk.gluads;

import android.support.annotation.NonNull;

public interface IAdvertisingListener {
    void onCustomActionReceived(@NonNull CustomAction action);

    void onPlacementEvent(@NonNull PlacementEvent event);

    void onRewardReceived(@NonNull Reward reward);
}
