/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): Tapjoy's bidder.
 */
package com.mopub.mobileads;

import com.mopub.common.MoPubAdvancedBidder;

public class TapjoyAdvancedBidder implements MoPubAdvancedBidder
{
}
