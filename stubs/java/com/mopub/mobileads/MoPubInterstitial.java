/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached). An interstitial loads at once once the SDK is initialized, and showing it is seen and
 * dismissed at once.
 */
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.MoPub;

import java.util.Map;

public class MoPubInterstitial
{
	public interface InterstitialAdListener
	{
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;
	private volatile boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId)
	{
	}

	public void setInterstitialAdListener(InterstitialAdListener listener)
	{
		this.listener = listener;
	}

	public void setKeywords(String keywords)
	{
	}

	public void setLocalExtras(Map<String, Object> localExtras)
	{
	}

	public void load()
	{
		if (!MoPub.isSdkInitialized())
		{
			listener.onInterstitialFailed(this, MoPubErrorCode.NOT_INITIALIZED);
			return;
		}
		ready = true;
		listener.onInterstitialLoaded(this);
	}

	public boolean isReady()
	{
		return ready;
	}

	public boolean show()
	{
		if (!ready)
			return false;
		ready = false;
		listener.onInterstitialShown(this);
		listener.onInterstitialDismissed(this);
		return true;
	}

	public void destroy()
	{
		ready = false;
	}
}
