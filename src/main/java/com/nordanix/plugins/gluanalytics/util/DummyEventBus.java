/*
 * Null-object EventBus whose subscribe, unsubscribe and publish do nothing, giving callers a bus
 * to hold when no working one exists.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * EventBus that ignores all subscriptions and publications.
 */
public class DummyEventBus implements EventBus {

	/**
	 * Holds no state, so this single object serves every caller.
	 */
	public static final EventBus INSTANCE = new DummyEventBus();

	@Override
	public void subscribe(final UUID key, final Subscriber weakSubscriber, final Iterable<IntentFilter> filters) {
	}

	@Override
	public void unsubscribe(final UUID key) {
	}

	@Override
	public void publish(final Intent intent) {
	}
}
