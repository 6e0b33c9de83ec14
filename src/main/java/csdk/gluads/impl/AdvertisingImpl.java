/*
 * Routes each advertising call to the handler registered for its advertisement type, and passes
 * events coming back from those handlers on to one outer listener. initialize makes this object
 * the listener of every handler, so their placement events and rewards come through
 * onPlacementEvent and onRewardReceived, which hand them first to the GluAdsEventHandler and then
 * to the current listener. For an unknown type, load and show report a failed placement event,
 * isLoaded and getReward return false or null, and impression, click and discard throw. Pause,
 * resume, user id, custom properties and reward lists go to every handler. Consent updates are
 * written to a shared ConsentStatusHelper under its lock, then passed to a list of consent
 * callbacks.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.ConsentStatusHelper;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The real implementation of {@link IAdvertising}, which can be assumed that it can neither be used
 * after {@link #destroy} call nor be used before {@link #initialize} call.
 */
public class AdvertisingImpl implements IAdvertising, IAdvertisingListener {
    /**
     * Handlers keyed by advertisement type; the caller's map is kept as given, not copied, so
     * destroy clears the caller's map too.
     */
    private final Map<String, IAdvertising> handlers;
    /**
     * Outer listener, never null: it starts as the no-op listener and falls back to it, so
     * callbacks can call it without a null check while another thread swaps it.
     */
    private final AtomicReference<IAdvertisingListener> listener;
    /**
     * Consent callbacks, each given (gdprApplies, hasConsent) after the helper has been updated.
     */
    private final List<IAction2<Boolean, Boolean>> mConsentUpdateHandlers;
    /**
     * Shared consent state, written only while holding its own monitor, so code that locks the
     * same object sees both flags change together.
     */
    private final ConsentStatusHelper mConsentStatusHelper;
    /**
     * Run at the very end of destroy; null until initialize sets it.
     */
    private Runnable mOnDestroy;
    /**
     * Sees every event and reward that reaches onPlacementEvent or onRewardReceived before the
     * listener does; it is null until initialize, so handler events must not arrive earlier.
     */
    private GluAdsEventHandler mEventHandler;


    /**
     * Only handlers is checked for null; consentUpdateHandlers is copied into a new list, so later
     * changes to the caller's list are not seen.
     */
    public AdvertisingImpl(@NonNull Map<String, IAdvertising> handlers,
                           List<IAction2<Boolean, Boolean>> consentUpdateHandlers,
                           ConsentStatusHelper consentStatusHelper) {
        Common.require(handlers != null, "handlers can't be null.");

        listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        this.handlers = handlers;
        this.mConsentUpdateHandlers = new ArrayList<>(consentUpdateHandlers);
        this.mConsentStatusHelper = consentStatusHelper;
    }

    /**
     * Stores both hooks and the event handler, registers this object as every handler's listener,
     * then runs onInit; calling it again just overwrites the hooks.
     */
    public void initialize(Runnable onInit, Runnable onDestroy, GluAdsEventHandler eh) {
        mOnDestroy = onDestroy;
        mEventHandler = eh;

        // Set listener to handlers.
        for (IAdvertising handler : handlers.values()) {
            handler.setAdvertisingListener(this);
        }

        // Call finished initialization.
        if (onInit != null) {
            // Runs only after every handler already reports back to this object.
            onInit.run();
        }
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        // A null listener is replaced by the no-op listener, which keeps the never-null rule for
        // the field.
        this.listener.set(listener == null
                ? NullAdvertisingListener.INSTANCE
                : listener);
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        // A type with no handler gives false rather than failing, so callers treat it as not
        // loaded.
        IAdvertising handler = handlers.get(advertisementType);
        return handler != null
                ? handler.isLoaded(advertisementType, placement, extra)
                : false;
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.load(advertisementType, placement, extra);
        } else {
            // An unknown type is reported as a "loadFinished" event carrying an
            // UnsupportedOperationException; it goes straight to the listener, so mEventHandler
            // does not see it.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement,
                    "loadFinished",
                    new UnsupportedOperationException("Unknown advertisementType: " +
                                                      advertisementType + "."), null));
        }
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.show(advertisementType, placement, extra);
        } else {
            // Same as load for an unknown type, but with "showFinished"; the event also skips
            // mEventHandler.
            listener.get().onPlacementEvent(new PlacementEvent(advertisementType, placement,
                    "showFinished",
                    new UnsupportedOperationException("Unknown advertisementType: " +
                                                      advertisementType + "."), null));
        }
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(identifier != null, "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementImpression(advertisementType, identifier, extra);
        } else {
            // Unlike load and show, an unknown type here throws to the caller instead of producing
            // an event.
            throw new UnsupportedOperationException("Unknown advertisementType: " +
                                                    advertisementType + ".");
        }
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(identifier != null, "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.onAdvertisementClick(advertisementType, identifier, extra);
        } else {
            // Throws for an unknown type, as impressions do.
            throw new UnsupportedOperationException("Unknown advertisementType: " +
                                                    advertisementType + ".");
        }
    }

    /**
     * Order matters: the listener is silenced first so nothing handlers emit while shutting down
     * reaches it, then handlers are destroyed, then the hook runs.
     */
    @Override
    public void destroy() {
        // Set the listener first to prevent all the call back after this.
        listener.set(NullAdvertisingListener.INSTANCE);

        // Destroy all the handlers.
        for (IAdvertising handler : handlers.values()) {
            handler.destroy();
        }
        // After clearing, per-type calls see no handler (load and show report unknown type,
        // isLoaded gives false, getReward gives null, the others throw), and the broadcast methods
        // do nothing.
        handlers.clear();

        // One more chance to clean up remaining work.
        if (mOnDestroy != null) mOnDestroy.run();
    }

    @Override
    public void onPause() {
        // Forwarded to every handler in the map's iteration order; after destroy the map is empty
        // and nothing happens.
        for (IAdvertising handler : handlers.values()) {
            handler.onPause();
        }
    }

    @Override
    public void onResume() {
        for (IAdvertising handler : handlers.values()) {
            handler.onResume();
        }
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        for (IAdvertising handler : handlers.values()) {
            // Every handler gets the same identifier and extra map.
            handler.setUserIdentifier(userIdentifier, extra);
        }
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(identifier != null, "identifier can't be null.");
        IAdvertising handler = handlers.get(advertisementType);
        if (handler != null) {
            handler.discard(advertisementType, identifier, extra);
        } else {
            // Throws for an unknown type, matching impression and click.
            throw new UnsupportedOperationException("Unknown advertisementType: " +
                                                    advertisementType + ".");
        }
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
        for (IAdvertising handler : handlers.values()) {
            handler.setCustomProperties(properties);
        }
    }

    /**
     * Returns the reward of the handler registered for the advertisement type.
     * @param advertisementType Advertisement type, must not be null.
     * @param placement         Placement, must not be null.
     * @return Reward information, or null when no handler is registered for the type.
     * @see #internal_updateRewardList(Map)
     */
    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        Common.require(advertisementType != null, "advertisementType can't be null.");
        Common.require(placement != null, "placement can't be null.");
        // Returns null both when no handler is registered and when the handler itself has no
        // reward.
        IAdvertising handler = handlers.get(advertisementType);
        return handler != null
                ? handler.getReward(advertisementType, placement)
                : null;
    }

    @Override
    public void onCustomActionReceived(@NonNull CustomAction action) {
        this.listener.get().onCustomActionReceived(action);
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent event) {
        // Give the event handler a chance to handle it before finally giving the event to the
        // listener.
        mEventHandler.onPlacementEvent(event);
        // The listener is read at delivery time, so after destroy or a listener change the event
        // goes to the current one.
        this.listener.get().onPlacementEvent(event);
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
        // Give the event handler a chance to handle it before finally giving the reward to the
        // listener.
        mEventHandler.onRewardReceived(reward);
        this.listener.get().onRewardReceived(reward);
    }

    @Override
    public void internal_updateGDPRConsent(boolean gdprApplies, boolean hasConsent) {
        // Both flags are set under one lock so a reader holding it never sees one new flag with
        // one old one.
        synchronized (mConsentStatusHelper) {
            mConsentStatusHelper.gdprApplies = gdprApplies;
            mConsentStatusHelper.hasConsent = hasConsent;
        }

        // Callbacks run outside the lock, in list order, after the helper already holds the new
        // values.
        for (IAction2<Boolean, Boolean> handler : mConsentUpdateHandlers) {
            handler.apply(gdprApplies, hasConsent);
        }
    }

    /**
     * This is totally an internal API, whose responsibility is only to notify each of the
     * advertisement platform of reward list from back-end side.
     */
    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> placementToRewardMapping) {
        for (IAdvertising handler : handlers.values()) {
            // The same mapping object is passed to every handler.
            handler.internal_updateRewardList(placementToRewardMapping);
        }
    }
}
