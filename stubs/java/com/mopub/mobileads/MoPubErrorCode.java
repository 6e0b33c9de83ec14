/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached).
 */
package com.mopub.mobileads;

public enum MoPubErrorCode
{
	VIDEO_NOT_AVAILABLE("No video loaded for ad unit."),
	NOT_INITIALIZED("The SDK is not initialized.");

	private final String message;

	MoPubErrorCode(String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		return message;
	}
}
