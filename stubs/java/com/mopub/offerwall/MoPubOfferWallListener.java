/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): how a network that shows MoPub's offer wall reports back.
 */
package com.mopub.offerwall;

public interface MoPubOfferWallListener
{
	void onAdFailed();

	void onAdShown();

	void onAdDismissed();
}
