/*
 * Gathers device and app facts into a map that analytics starts from, and reads the advertising
 * and Android ids through AndroidUtils. buildDefault always sets the SDK version, OS version,
 * model, manufacturer, device name, language and ABIs. It leaves out the app version entries if
 * the package lookup fails, and the carrier if there is no telephony service.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import csdk.glucentralservices.AndroidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device and app values that every analytics instance starts from.
 */
public class AnalyticsData
{
	public static class AdvertisingIdInfo
	{
		public final String advertisingId;
		public final boolean adTrackingLimited;

		public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited)
		{
			this.advertisingId = advertisingId;
			this.adTrackingLimited = adTrackingLimited;
		}
	}

	public static Map<String, Object> buildDefault(Context context)
	{
		Map<String, Object> ret = new HashMap<>();
		ret.put("sdkVersion", "3.7.0-c116704");
		try
		{
			// Flag 0 asks for no extra package details. The version code is stored as a string, so
			// 42 becomes "42".
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ret.put("applicationVersion", info.versionName);
			ret.put("applicationVersionCode", String.valueOf(info.versionCode));
		}
		catch (PackageManager.NameNotFoundException ignored)
		{
		}
		ret.put("osVersion", Build.VERSION.RELEASE);
		ret.put("deviceModel", Build.MODEL);
		ret.put("deviceManufacturer", Build.MANUFACTURER);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
			ret.put("carrierName", telephony.getNetworkOperatorName());
		ret.put("deviceName", Build.DEVICE);
		ret.put("localeLanguageCode", Locale.getDefault().getLanguage());
		// Copied into a new ArrayList, so the map holds a resizable list rather than the
		// fixed-size view Arrays.asList gives.
		ret.put("supportedABIs", new ArrayList<Object>(Arrays.asList(Build.SUPPORTED_ABIS)));
		return ret;
	}

	/**
	 * Null when the advertising id can't be read. Call off the main thread.
	 */
	public static AdvertisingIdInfo getAdvertisingIdInfo(Context context)
	{
		AndroidUtils.AdInfo info = AndroidUtils.getAdInfo(context);
		// The flag is inverted: the result says whether tracking is limited, so adTrackingEnabled
		// true gives adTrackingLimited false.
		return (info != null) ? new AdvertisingIdInfo(info.advertisingID, !info.adTrackingEnabled) : null;
	}

	public static String getAndroidId(Context context)
	{
		return AndroidUtils.getAndroidID(context);
	}
}
