/*
 * Stand-in for the HyprMX SDK (not served here).
 */
package com.hyprmx.android.sdk.core;

import android.content.Context;

import com.hyprmx.android.sdk.consent.ConsentStatus;

public interface HyprMXIf
{
	interface HyprMXInitializationListener
	{
		void initializationComplete();

		void initializationFailed();
	}

	void initialize(Context context, String distributorId, String userId, HyprMXInitializationListener listener);

	void setConsentStatus(ConsentStatus consentStatus);
}
