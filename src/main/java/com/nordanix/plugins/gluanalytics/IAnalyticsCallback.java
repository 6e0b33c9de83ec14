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
	 * @param key The key used to initialise the analytics module
	 * @param userId The user ID that the analytics module is initialised with
	 * @param sessionId The session ID that the analytics module has started with
	 */
	void onInit(String key, String userId, String sessionId);
	
	/**
	 * Is called when the analytics module detects that the user ID has changed from the last known value
	 * 
	 * @param oldUserId The last known user ID
	 * @param newUserId The current user ID
	 */
	void onUserIdChanged(String oldUserId, String newUserId);
}
