/*
 * Buffers IAdvertising calls until delegateTo supplies the real implementation, then replays them
 * in their original order. Each public method either queues a closure or calls the delegate
 * directly, under one rule: queue while there is no delegate or while earlier calls are still
 * waiting. That rule keeps a call from overtaking older ones during replay. isLoaded and getReward
 * are the exceptions: they never queue and answer false or null until a delegate exists. destroy
 * drops whatever is still pending and swaps in a DestroyedAdvertising, which also makes any later
 * delegateTo a no-op.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAdvertising implements IAdvertising {

    /**
     * Pending calls, each a closure that invokes one IAdvertising method on the delegate it is
     * given. Guarded by the lock on this instance; emptied only by delegateTo polling it and by
     * destroy clearing it.
     */
    private final Queue<IAction1<IAdvertising>> mQueue = new ArrayDeque<>();

    /**
     * Null until delegateTo or destroy sets it, and never reset to null afterwards. So only the
     * first delegateTo takes effect, and a delegateTo made after destroy is ignored.
     */
    private IAdvertising mAdvertising;

    /**
     * Drains the queue on the calling thread. Actions run outside the lock, so other threads can
     * keep calling in, and queuing behind them, while a replayed call runs.
     */
    public void delegateTo(@NonNull IAdvertising advertising) {
        boolean dequeued = false;
        IAdvertising delegate;
        IAction1<IAdvertising> action;
        synchronized (this) {
            if (mAdvertising != null) return;
            mAdvertising = advertising;
        }
        // Replay queued calls in order; each action stays at the head of the queue while it runs,
        // so calls made meanwhile keep queuing behind it.
        do {
            synchronized (this) {
                // The previous round's action has finished, so it is removed only now, under the
                // lock, and not before it ran.
                if (dequeued) {
                    mQueue.poll();
                    dequeued = false;
                }
                // Once the queue is empty, unsafe_shouldQueue turns false and later calls go
                // straight to the delegate.
                if (mQueue.isEmpty()) return;
                // Read fresh each round because destroy may have swapped it. destroy also clears
                // the queue, so the loop ends at the next check.
                delegate = mAdvertising;
                action = mQueue.peek();
            }
            action.apply(delegate);
            dequeued = true;
        } while(true);
    }

    // Caller must hold the lock on this instance.
    private boolean unsafe_shouldQueue() {
        // Example: delegateTo has set mAdvertising, but three queued calls remain. A new load
        // still gets true here and becomes the fourth entry, so it runs after those three.
        return (mAdvertising == null) || !mQueue.isEmpty();
    }

    /**
     * Returns false before a delegate exists; otherwise it asks the delegate outside the lock.
     */
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String,Object> extra) {
        IAdvertising advertising;
        synchronized (this) {
            advertising = mAdvertising;
            if (mAdvertising == null) return false;
        }
        return advertising.isLoaded(advertisementType, placement, extra);
    }
    /**
     * A queued call keeps the map returned by Common.shallowClone(extra), while a direct call
     * passes extra through as given. show, the impression and click callbacks, setUserIdentifier,
     * discard and setCustomProperties follow the same pattern.
     */
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable Map<String, Object> extra) {
        final Map<String,Object> extra2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                extra2 = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.load(advertisementType, placement, extra2);
                    }
                });
                return;
            }
            // The delegate is read under the lock but invoked after the lock is released, so its
            // work never runs while holding this object's monitor.
            advertising = mAdvertising;
        }
        advertising.load(advertisementType, placement, extra);
    }
    public void show(@NonNull final String advertisementType, @NonNull final String placement, @Nullable Map<String, Object> extra) {
        final Map<String,Object> extra2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                extra2 = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.show(advertisementType, placement, extra2);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.show(advertisementType, placement, extra);
    }

    /**
     * The listener is captured by reference, with no map to clone.
     */
    public void setAdvertisingListener(@Nullable final IAdvertisingListener listener) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.setAdvertisingListener(listener);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setAdvertisingListener(listener);
    }

    public void onAdvertisementImpression(@NonNull final String advertisementType, @NonNull final String identifier, @Nullable Map<String, Object> extra) {
        final Map<String,Object> extra2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                extra2 = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.onAdvertisementImpression(advertisementType, identifier, extra2);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onAdvertisementImpression(advertisementType, identifier, extra);
    }

    public void onAdvertisementClick(@NonNull final String advertisementType, @NonNull final String identifier, @Nullable Map<String, Object> extra) {
        final Map<String,Object> extra2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                extra2 = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.onAdvertisementClick(advertisementType, identifier, extra2);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onAdvertisementClick(advertisementType, identifier, extra);
    }

    /**
     * Pending calls are discarded, not replayed. With the queue empty and a non-null
     * DestroyedAdvertising installed, every later call goes to the placeholder directly. The
     * previous delegate, if any, is destroyed outside the lock; destroying before delegateTo only
     * drops the queue.
     */
    public void destroy() {
        IAdvertising advertising;
        synchronized (this) {
            advertising = mAdvertising;
            mAdvertising = new DestroyedAdvertising();
            mQueue.clear();
        }
        if (advertising != null) advertising.destroy();
    }

    /**
     * onPause and onResume use the same queue-or-forward rule. Lifecycle events raised before
     * delegateTo therefore reach the delegate in order with the loads and shows around them.
     */
    public void onPause() {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.onPause();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onPause();
    }

    public void onResume() {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.onResume();
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.onResume();
    }

    public void setUserIdentifier(@Nullable final String userIdentifier, @Nullable Map<String, Object> extra) {
        final Map<String,Object> extra2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                extra2 = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.setUserIdentifier(userIdentifier, extra2);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setUserIdentifier(userIdentifier, extra);
    }

    public void discard(@NonNull final String advertisementType, @NonNull final String identifier, @Nullable Map<String,Object> extra) {
        final Map<String,Object> extra2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                extra2 = Common.shallowClone(extra);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.discard(advertisementType, identifier, extra2);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.discard(advertisementType, identifier, extra);
    }

    public void setCustomProperties(@Nullable Map<String,Object> properties) {
        final Map<String,Object> properties2;
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                properties2 = Common.shallowClone(properties);
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.setCustomProperties(properties2);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.setCustomProperties(properties);
    }

    /**
     * Not queued, since it needs an answer now; it reports no reward until a delegate is set.
     */
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        IAdvertising advertising;
        synchronized (this) {
            advertising = mAdvertising;
            if (mAdvertising == null) return null;
        }
        return advertising.getReward(advertisementType, placement);
    }

    /**
     * Both flags are primitives captured by value.
     */
    @Override
    public void internal_updateGDPRConsent(final boolean gdprApplies, final boolean hasConsent) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.internal_updateGDPRConsent(gdprApplies, hasConsent);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateGDPRConsent(gdprApplies, hasConsent);
    }

    /**
     * The reward map is captured as given and not passed through shallowClone, unlike extra in the
     * other queued calls.
     */
    @Override
    public void internal_updateRewardList(@NonNull final Map<String, Reward> placementToRewardMapping) {
        IAdvertising advertising;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IAdvertising>() {
                    @Override
                    public void apply(IAdvertising advertising) {
                        advertising.internal_updateRewardList(placementToRewardMapping);
                    }
                });
                return;
            }
            advertising = mAdvertising;
        }
        advertising.internal_updateRewardList(placementToRewardMapping);
    }

}
