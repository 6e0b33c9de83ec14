/*
 * Stand-in for the HyprMX SDK (not served here).
 */
package com.hyprmx.android.sdk.consent;

public enum ConsentStatus
{
	CONSENT_GIVEN,
	CONSENT_DECLINED
}
