/*
 * Stand-in for the Vungle SDK (not served here): initialization succeeds at once; the consent is kept.
 */
package com.vungle.warren;

import android.content.Context;

public class Vungle
{
	public enum Consent
	{
		OPTED_IN,
		OPTED_OUT
	}

	private static volatile boolean sInitialized;
	private static volatile Consent sConsent;

	public static void init(String appId, Context context, InitCallback callback)
	{
		sInitialized = true;
		callback.onSuccess();
	}

	public static boolean isInitialized()
	{
		return sInitialized;
	}

	public static void updateConsentStatus(Consent consent, String consentMessageVersion)
	{
		sConsent = consent;
	}

	public static Consent getConsentStatus()
	{
		return sConsent;
	}
}
