/*
 * Stand-in for the HyprMX SDK (not served here): initialization completes at once; the consent is kept.
 */
package com.hyprmx.android.sdk.core;

import android.content.Context;

import com.hyprmx.android.sdk.consent.ConsentStatus;

public final class HyprMX implements HyprMXIf
{
	public static final HyprMX INSTANCE = new HyprMX();

	private volatile ConsentStatus consentStatus;

	private HyprMX()
	{
	}

	@Override
	public void initialize(Context context, String distributorId, String userId, HyprMXInitializationListener listener)
	{
		listener.initializationComplete();
	}

	@Override
	public void setConsentStatus(ConsentStatus consentStatus)
	{
		this.consentStatus = consentStatus;
	}
}
