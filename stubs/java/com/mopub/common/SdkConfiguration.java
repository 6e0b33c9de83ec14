/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): what the SDK is initialized with.
 */
package com.mopub.common;

public class SdkConfiguration
{
	public static class Builder
	{
		public Builder(String adUnitId)
		{
		}

		public Builder withMediationSettings(MediationSettings... settings)
		{
			return this;
		}

		public Builder withAdvancedBidder(Class<? extends MoPubAdvancedBidder> bidder)
		{
			return this;
		}

		public SdkConfiguration build()
		{
			return new SdkConfiguration();
		}
	}
}
