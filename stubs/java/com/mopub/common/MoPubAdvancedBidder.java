/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): a network that bids for MoPub's ad units.
 */
package com.mopub.common;

public interface MoPubAdvancedBidder
{
}
