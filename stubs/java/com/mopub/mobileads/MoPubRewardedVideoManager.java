/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): what a rewarded video is requested with.
 */
package com.mopub.mobileads;

import android.location.Location;

public class MoPubRewardedVideoManager
{
	public static final class RequestParameters
	{
		public RequestParameters(String keywords, String userDataKeywords, Location location, String customerId)
		{
		}
	}
}
