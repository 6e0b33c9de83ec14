/*
 * Turns EventBus broadcasts into IAnalytics calls. subscribe registers one instance for the
 * log-event and track-revenue actions under the caller's key. onReceive then routes each intent to
 * a method that reads its extras and forwards them. Strings come from extras "n" and "st1".."st3",
 * numbers from "v", "l" and "price-usd", and a "data" bundle is converted to a map.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Collections;
import java.util.UUID;

/**
 * Subscribes to the EventBus so that it can log incoming broadcasts to an
 * underlying IAnalytics service.
 */
public class AnalyticsSubscriber implements Subscriber
{
	//
	// CONSTANTS
	//
	
	private static final String ACTION_LOG_EVENT					= "com.nordanix.intent.action.LOG_EVENT";
	/**
	 * Together with ACTION_LOG_EVENT, this is the only action registered in the filter and handled
	 * by onReceive.
	 */
	private static final String ACTION_TRACK_REVENUE				= "com.nordanix.intent.action.TRACK_REVENUE";
	
	//
	// MEMBER DATA
	//
	
	private final IAnalytics mAnalytics;
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	
	//
	// MEMBER METHODS
	//
	
	private AnalyticsSubscriber(IAnalytics analytics)
	{
		mAnalytics = analytics;
	}
	
	/**
	 * The constructor is private, so this is the only way to create an instance. The returned
	 * subscriber is the one registered under the key.
	 */
	public static Subscriber subscribe(EventBus eventBus, UUID key, IAnalytics analytics)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_LOG_EVENT);
		filter.addAction(ACTION_TRACK_REVENUE);
		
		Subscriber ret = new AnalyticsSubscriber(analytics);
		eventBus.subscribe(key, ret, Collections.singleton(filter));
		return ret;
	}
	
	//
	// INTERFACES - Subscriber
	//
	
	@Override
	public void onReceive(EventBus eventBus, Intent intent)
	{
		String action = intent.getAction();
		
		if (ACTION_LOG_EVENT.equals(action))
		{
			logEvent(intent);
		}
		else if (ACTION_TRACK_REVENUE.equals(action))
		{
			trackRevenue(intent);
		}
		else
		{
			// Other actions are only logged as a warning, with the action string as the value.
			mLog.w("ANALYTICS.BROADCAST.ERROR",
					"m", "unsupported-action",
					"v", action);
		}
	}
	
	//
	// PRIVATE METHODS
	//
	
	private static Number getNumber(Bundle bundle, String key, Number defaultValue)
	{
		Number ret;
		// Absent keys and keys mapped to null both fall back to the default. A non-numeric value
		// makes the cast throw ClassCastException.
		Object v = bundle.get(key);
		if (v != null)
		{
			ret = (Number)v;
		}
		else
		{
			ret = defaultValue;
		}
		return ret;
	}
	
	private void logEvent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		String name = intent.getStringExtra("n");
		String st1 = intent.getStringExtra("st1");
		String st2 = intent.getStringExtra("st2");
		String st3 = intent.getStringExtra("st3");
		Long v;
		Long l;
		
		Number nv = getNumber(extras, "v", null);
		Number nl = getNumber(extras, "l", null);
		
		// Numbers are narrowed with longValue, so a Double 2.7 sent as "v" arrives as 2. A missing
		// extra stays null.
		v = nv != null ? nv.longValue() : null;
		l = nl != null ? nl.longValue() : null;
		
		Bundle data = intent.getBundleExtra("data");
		
		mAnalytics.logEvent(
				name,
				st1,
				st2,
				st3,
				v,
				l,
				CollectionUtil.toMap(data));
	}
	
	private void trackRevenue(Intent intent)
	{
		Bundle extras = intent.getExtras();
		// Without a "price-usd" extra the revenue is tracked as 0.0.
		double price = getNumber(extras, "price-usd", 0.0).doubleValue();
		String st1 = intent.getStringExtra("st1");
		String st2 = intent.getStringExtra("st2");
		String st3 = intent.getStringExtra("st3");
		Bundle data = intent.getBundleExtra("data");
		
		mAnalytics.trackRevenueInUsd(price, st1, st2, st3, CollectionUtil.toMap(data));
	}
}
