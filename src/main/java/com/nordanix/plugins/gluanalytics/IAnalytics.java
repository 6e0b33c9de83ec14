/*
 * The calls every analytics service takes: init and destroy, resume and pause, event, CPU and
 * revenue logging, the user identifier, and internal_ setters for PPS, DPS and revision values.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * An analytics service. Analytics fans each call out to every implementation.
 */
public interface IAnalytics
{
	void init(IAnalyticsCallback callback);

	void destroy();

	void onResume();

	void onPause();

	/**
	 * @deprecated sessions end through {@link #onPause()}.
	 */
	@Deprecated
	void stopSession();

	void logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, ?> jsonData);

	void logCpuEvent(Map<String, ?> jsonData);

	void trackRevenueInUsd(double revenueUsd, String productKey, String productName, String paymentProvider, Map<String, ?> jsonData);

	void setUserIdentifier(String userIdentifier);

	/**
	 * The PPS and DPS updates have the same shape: a field, its value, a type and a sub-operation.
	 */
	void internal_updatePPSValue(String field, Object value, String type, String subOp);

	void internal_updateDPSValue(String field, Object value, String type, String subOp);

	void internal_setRevID(String revID, boolean disabled, boolean synced);
}
