/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): the user's consent as the SDK keeps it.
 */
package com.mopub.common.privacy;

public class PersonalInfoManager
{
	private volatile boolean gdprApplies;
	private volatile boolean consent;

	public void grantConsent()
	{
		consent = true;
	}

	public void revokeConsent()
	{
		consent = false;
	}

	public void forceGdprApplies()
	{
		gdprApplies = true;
	}

	public Boolean gdprApplies()
	{
		return gdprApplies;
	}

	public boolean canCollectPersonalInformation()
	{
		return !gdprApplies || consent;
	}
}
