/*
 * Implements EventBus on the support library's LocalBroadcastManager, giving each subscription key
 * one BroadcastReceiver that holds its subscriber only weakly. Subscribing replaces any earlier
 * receiver for the same key, and a receiver that fires after its subscriber was collected removes
 * itself. The receiver map and the manager registrations change together under the instance lock,
 * and one instance is shared through getInstance.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Backed by {@link android.support.v4.content.LocalBroadcastManager}.
 */
public class LocalBroadcastManagerEventBus implements EventBus {

	private final LocalBroadcastManager mLbm;

	/**
	 * One receiver per key, kept so unsubscribe can find what to unregister.
	 */
	private final Map<UUID, BroadcastReceiver> mReceivers;

	private LocalBroadcastManagerEventBus(final Context context) {
		this.mLbm = LocalBroadcastManager.getInstance(context);
		this.mReceivers = new HashMap<UUID, BroadcastReceiver>();
	}
	
	private static volatile EventBus sInstance;
	
	/**
	 * Only the context of the first call builds the instance; later calls return it and ignore
	 * their context. The volatile field lets double-checked locking publish a fully built object.
	 */
	public static EventBus getInstance(final Context context) {

		Common.require(context != null, "context can't be null.");

		if (sInstance == null) {
			synchronized (LocalBroadcastManagerEventBus.class) {
				if (sInstance == null) {
					sInstance = new LocalBroadcastManagerEventBus(context);
				}
			}
		}

		return sInstance;
	}

	public static boolean isSupported() {
		boolean result = false;
		try {
			// Loading the class throws NoClassDefFoundError when the support library is absent,
			// which leaves result false.
			android.support.v4.content.LocalBroadcastManager.class.getName();
			result = true;
		}
		catch (NoClassDefFoundError e) {
		}
		return result;
	}

	@Override
	public void subscribe(final UUID key, final Subscriber weakSubscriber, final Iterable<IntentFilter> filters) {

		Common.require(key != null, "key can't be null.");
		Common.require(weakSubscriber != null, "weakSubscriber can't be null.");
		Common.require(filters != null, "filters can't be null.");

		final BroadcastReceiver newReceiver = new SubscriberAdapter(key, weakSubscriber);

		// The map and the registration with LocalBroadcastManager change together under this lock,
		// so a receiver is registered only while the map holds it.
		synchronized (this) {
			// Java locks are reentrant, so calling unsubscribe while holding this lock is allowed;
			// it drops the previous receiver for the key first.
			unsubscribe(key);

			this.mReceivers.put(key, newReceiver);

			// The one receiver is registered once per filter; with no filters it is stored but
			// receives nothing.
			for (final IntentFilter filter : filters) {
				mLbm.registerReceiver(newReceiver, filter);
			}
		}
	}

	@Override
	public void unsubscribe(final UUID key) {

		Common.require(key != null, "key can't be null.");

		BroadcastReceiver oldReceiver = null;
		synchronized (this) {
			oldReceiver = this.mReceivers.remove(key);
			if (oldReceiver != null) {
				mLbm.unregisterReceiver(oldReceiver);
			}
		}
	}

	@Override
	public void publish(final Intent intent) {

		Common.require(intent != null, "intent can't be null.");

		mLbm.sendBroadcast(intent);
	}

	private class SubscriberAdapter extends BroadcastReceiver {

		private final UUID mKey;
		private final Reference<Subscriber> mSubscriber;

		public SubscriberAdapter(final UUID key, final Subscriber subscriber) {
			mKey = key;
			mSubscriber = new WeakReference<Subscriber>(subscriber);
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {

			// The subscriber is held weakly, so a collected subscriber is not kept alive, and its
			// registration is removed on the next matching broadcast.
			final Subscriber subscriber = mSubscriber.get();
			if (subscriber != null) {
				subscriber.onReceive(LocalBroadcastManagerEventBus.this, intent);
			}
			else {
				// Subscriber was garbage collected, drop the registration
				unsubscribe(mKey);
			}
		}
	};
}
