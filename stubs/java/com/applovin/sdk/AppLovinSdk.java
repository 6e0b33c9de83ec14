/*
 * Stand-in for the AppLovin SDK (not served here): one instance per SDK key.
 */
package com.applovin.sdk;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdk
{
	private static final Map<String, AppLovinSdk> sInstances = new ConcurrentHashMap<>();

	private final AppLovinSdkSettings settings;

	private AppLovinSdk(AppLovinSdkSettings settings)
	{
		this.settings = settings;
	}

	public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context)
	{
		return sInstances.computeIfAbsent(sdkKey, key -> new AppLovinSdk(settings));
	}

	/**
	 * Ignored in this stub, unlike AppLovin, which records the plugin version.
	 */
	public void setPluginVersion(String version)
	{
	}

	public AppLovinSdkSettings getSettings()
	{
		return settings;
	}
}
