/*
 * Stand-in for the AdColony SDK (not served here).
 */
package com.adcolony.sdk;

public class AdColonyAppOptions
{
	private boolean gdprRequired;
	private String gdprConsentString;

	public void setGDPRRequired(boolean required)
	{
		gdprRequired = required;
	}

	public boolean getGDPRRequired()
	{
		return gdprRequired;
	}

	public void setGDPRConsentString(String consent)
	{
		gdprConsentString = consent;
	}

	public String getGDPRConsentString()
	{
		return gdprConsentString;
	}

	/**
	 * Ignored here, unlike AdColony, which records test mode.
	 */
	public void setTestModeEnabled(boolean enabled)
	{
	}
}
