/*
 * Persists lifetime counters in SharedPreferences while leaving event logging, user ids and RevID
 * methods as no-ops. init records the install time on the first run and bumps the total and
 * per-version run counts. It then starts a session through onResume. onPause adds the seconds
 * since the last onResume to a running total, and each revenue call adds its cents to a lifetime
 * value.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;

/**
 * Uses shared preferences to persist analytics data to the local disk
 */
public class SharedPreferencesAnalytics implements IAnalytics
{
	private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";
	private static final String PROP_RUN_COUNT = "run-count";
	/**
	 * The per-version key appends the version code, for example "run-count-42" for version 42.
	 */
	private static final String PROP_RUN_COUNT_VERSION_X = PROP_RUN_COUNT + "-";
	private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
	private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	
	private final SharedPreferences mPreferences;
	private final int mVersionCode;
	/**
	 * Session start in epoch seconds. It is set by onResume, which init also calls, and read by
	 * onPause.
	 */
	private long mStartTime;
	
	public SharedPreferencesAnalytics(
			Context context,
			SharedPreferences prefs)
	{
		mPreferences = prefs;
		// A missing package makes the constructor fail through getVersionCode instead of storing a
		// default.
		mVersionCode = getVersionCode(context);
	}
	
	@Override
	public void init(IAnalyticsCallback callback)
	{
		trackInstall();
		incrementRunCounts(mVersionCode);
		onResume();
	}
	
	@Override
	public void destroy()
	{
	}
	
	@Override
	public void onResume()
	{
		// Each resume restarts the clock, so only time between resume and pause is counted.
		mStartTime = timestamp();
	}
	
	@Override
	public void onPause()
	{
		// Clamped at zero so a clock moved backwards cannot lower the total. A resume at 1000 and
		// a pause at 1090 adds 90 seconds.
		long sessionDuration = Math.max(0, timestamp() - mStartTime);
		incrementSessionDuration(sessionDuration);
	}
	
	@Deprecated
	@Override
	public void stopSession()
	{
	}
	
	@Override
	public void logEvent(
			String name,
			String st1,
			String st2,
			String st3,
			Long v,
			Long l,
			Map<String, ?> data)
	{
	}
	
	@Override
	public void logCpuEvent(Map<String, ?> data)
	{
	}
	
	@Override
	public void trackRevenueInUsd(
			double price,
			String st1,
			String st2,
			String st3,
			Map<String, ?> data)
	{
		long ltvInCents = Conversion.usdToCents(price);
		// Read-add-write on the stored total: 0 stored plus a 250-cent purchase leaves 250.
		long storedLtv = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0);
		mPreferences.edit().putLong(PROP_LIFETIME_VALUE_CENTS, storedLtv + ltvInCents).apply();
	}
	
	@Override
	public void setUserIdentifier(String id)
	{
	}
	
	@Override
	public void internal_updatePPSValue(
			String field,
			Object val,
			String type,
			String agg)
	{
	}
	
	@Override
	public void internal_updateDPSValue(
			String field,
			Object val,
			String type,
			String agg)
	{
	}
	
	@Override
	public void internal_setRevID(String id, boolean disabled, boolean synced)
	{
	}
	
	private static int getVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw Common.propagate(e);
		}
	}
	
	private static long timestamp()
	{
		// Whole seconds since the epoch, and every stored time uses this unit.
		return System.currentTimeMillis() / 1000;
	}

	private void trackInstall()
	{
		long storedTimestamp = mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0);
		// Zero means no install time has been stored yet, so the value is written only once.
		if (storedTimestamp == 0)
		{
			long timestamp = timestamp();
			mLog.d("LIFECYCLE.INSTALL.TIMESTAMP",
					"v", timestamp);
			mPreferences.edit().putLong(PROP_INSTALL_TIMESTAMP, timestamp).apply();
		}
	}
	
	private void incrementSessionDuration(long duration)
	{
		long sessionDuration = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0);
		mPreferences.edit().putLong(PROP_TOTAL_SESSION_DURATION, sessionDuration + duration).apply();
	}
	
	private void incrementRunCounts(int versionCode)
	{
		int runCount = mPreferences.getInt(PROP_RUN_COUNT, 0);
		int runCountThisVersion = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + versionCode, 0);
		// Both counters are updated in one editor, so they are written together.
		mPreferences.edit()
			.putInt(PROP_RUN_COUNT, runCount + 1)
			.putInt(PROP_RUN_COUNT_VERSION_X + versionCode, runCountThisVersion + 1)
			.apply();
	}
}
