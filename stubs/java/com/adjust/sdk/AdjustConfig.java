/*
 * Stand-in for Adjust's attribution SDK (not served here): the settings that Adjust.onCreate reads.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
	public static final String ENVIRONMENT_SANDBOX = "sandbox";
	public static final String ENVIRONMENT_PRODUCTION = "production";

	final Context context;
	final String appToken;
	final String environment;
	OnAttributionChangedListener attributionListener;

	public AdjustConfig(Context context, String appToken, String environment)
	{
		this.context = context.getApplicationContext();
		this.appToken = appToken;
		this.environment = environment;
	}

	public void setOnAttributionChangedListener(OnAttributionChangedListener listener)
	{
		attributionListener = listener;
	}
}
