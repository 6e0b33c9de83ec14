package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

/**
 * Intents published inside the app, delivered to the subscribers whose filters match.
 */
public interface EventBus {

	/**
	 * The bus may hold the subscriber weakly: the caller keeps it alive.
	 */
	void subscribe(UUID key, Subscriber weakSubscriber, Iterable<IntentFilter> filters);

	void unsubscribe(UUID key);

	void publish(Intent intent);
}
