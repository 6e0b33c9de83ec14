/*
 * Stand-in for Facebook Audience Network's settings (not served here): the test devices.
 */
package com.facebook.ads;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdSettings
{
	private static final Set<String> sTestDevices = ConcurrentHashMap.newKeySet();

	public static void clearTestDevices()
	{
		sTestDevices.clear();
	}

	public static void addTestDevice(String deviceIdHash)
	{
		sTestDevices.add(deviceIdHash);
	}
}
