/*
 * Returns basic device facts from android.os.Build as strings, with the OS given as the numeric
 * SDK level.
 */
package com.nordanix.DeviceInfo;

import android.os.Build;

public class AndroidDeviceInfo {
	
	public static String getDeviceMake() {
		return Build.MANUFACTURER;
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getDeviceID() {
		return Build.ID;
	}
	
	public static String getDeviceOS() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
}
