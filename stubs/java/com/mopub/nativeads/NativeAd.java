/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): a native ad's content, which the game draws itself, and its impression and click.
 */
package com.mopub.nativeads;

public class NativeAd
{
	public interface MoPubNativeEventListener
	{
		void onImpression();

		void onClick();
	}

	private final String adUnitId;
	private MoPubNativeEventListener listener;
	private boolean impressionRecorded;
	private boolean destroyed;

	NativeAd(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public String getTitle()
	{
		return "Stand-in ad";
	}

	public String getText()
	{
		return "Served for ad unit " + adUnitId + ".";
	}

	public String getCallToAction()
	{
		return "Open";
	}

	public void setMoPubNativeEventListener(MoPubNativeEventListener listener)
	{
		this.listener = listener;
	}

	/** Counted once. */
	public void recordImpression()
	{
		if (!destroyed && !impressionRecorded && listener != null)
		{
			impressionRecorded = true;
			listener.onImpression();
		}
	}

	public void handleClick()
	{
		if (!destroyed && listener != null)
			listener.onClick();
	}

	public void destroy()
	{
		destroyed = true;
		listener = null;
	}
}
