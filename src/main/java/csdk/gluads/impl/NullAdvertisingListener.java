/*
 * Do-nothing IAdvertisingListener that the ad managers hold at construction, after a null listener
 * is set and after destroy.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

/**
 * Ignores everything, so a listener reference never needs a null check.
 */
public class NullAdvertisingListener implements IAdvertisingListener {
    /**
     * A single shared instance suffices, because the class holds no state.
     */
    public static final IAdvertisingListener INSTANCE = new NullAdvertisingListener();

    @Override
    public void onCustomActionReceived(@NonNull CustomAction action) {
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent event) {
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
    }
}
