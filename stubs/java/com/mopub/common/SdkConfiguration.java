/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): what the SDK is initialized with.
 */
package com.mopub.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdkConfiguration
{
	public final String adUnitId;
	public final List<MediationSettings> mediationSettings;
	public final List<Class<? extends MoPubAdvancedBidder>> advancedBidders;

	private SdkConfiguration(Builder builder)
	{
		adUnitId = builder.adUnitId;
		mediationSettings = builder.mediationSettings;
		advancedBidders = builder.advancedBidders;
	}

	public static class Builder
	{
		private final String adUnitId;
		private final List<MediationSettings> mediationSettings = new ArrayList<>();
		private final List<Class<? extends MoPubAdvancedBidder>> advancedBidders = new ArrayList<>();

		public Builder(String adUnitId)
		{
			this.adUnitId = adUnitId;
		}

		public Builder withMediationSettings(MediationSettings... settings)
		{
			mediationSettings.addAll(Arrays.asList(settings));
			return this;
		}

		public Builder withAdvancedBidder(Class<? extends MoPubAdvancedBidder> bidder)
		{
			advancedBidders.add(bidder);
			return this;
		}

		public SdkConfiguration build()
		{
			return new SdkConfiguration(this);
		}
	}
}
