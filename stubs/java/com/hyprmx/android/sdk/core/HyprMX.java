/*
 * Stand-in for the HyprMX SDK (not served here): initialization completes at once.
 */
package com.hyprmx.android.sdk.core;

import android.content.Context;

import com.hyprmx.android.sdk.consent.ConsentStatus;

public final class HyprMX implements HyprMXIf
{
	public static final HyprMX INSTANCE = new HyprMX();

	private HyprMX()
	{
	}

	public void initialize(Context context, String distributorId, String userId, HyprMXInitializationListener listener)
	{
		listener.initializationComplete();
	}

	public void setConsentStatus(ConsentStatus consentStatus)
	{
	}
}
