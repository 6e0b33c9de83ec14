package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * Callback events for analytics module
 */
public interface IAnalyticsCallback
{
	/**
	 * Is called when the analytics module is destroyed.
	 */
	void onDestroy();
	
	/**
	 * Is called when the analytics module falls over due to an Exception.
	 * 
	 * @param extraData Additional data to send with the exception (can be null)
	 */
	void onError(Map<String, Object> extraData);
	
	/**
	 * Is called when the analytics module is initialised.
	 * 
	 * @param deviceId The analytics device identifier
	 * @param source Where the device identifier came from
	 * @param revSDKVersion The RevSDK version
	 */
	void onInit(String deviceId, String source, String revSDKVersion);
	
	/**
	 * Is called when the analytics module sets its user ID
	 * 
	 * @param uid The current user ID
	 * @param revID The current revID
	 */
	void onUserIdChanged(String uid, String revID);
}
