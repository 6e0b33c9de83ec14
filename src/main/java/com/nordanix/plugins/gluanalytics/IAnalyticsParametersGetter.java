/*
 * Supplies the device identifier, application name and environment for analytics.
 */
package com.nordanix.plugins.gluanalytics;

public interface IAnalyticsParametersGetter
{
	String getAnalyticsDeviceIdentifier();

	String getAnalyticsApplicationName();

	String getAnalyticsEnvironment();
}
