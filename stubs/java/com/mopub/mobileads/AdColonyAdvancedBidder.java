/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): AdColony's bidder.
 */
package com.mopub.mobileads;

import com.mopub.common.MoPubAdvancedBidder;

public class AdColonyAdvancedBidder implements MoPubAdvancedBidder
{
}
