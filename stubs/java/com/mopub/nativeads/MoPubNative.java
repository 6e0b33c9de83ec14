/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached). A request is answered at once with a native ad once the SDK is initialized.
 */
package com.mopub.nativeads;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class MoPubNative
{
	public interface MoPubNativeNetworkListener
	{
		void onNativeLoad(NativeAd nativeAd);

		void onNativeFail(MoPubErrorCode errorCode);
	}

	private final String adUnitId;
	private final MoPubNativeNetworkListener listener;

	public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener)
	{
		this.adUnitId = adUnitId;
		this.listener = listener;
	}

	public void setLocalExtras(Map<String, Object> localExtras)
	{
	}

	public void makeRequest()
	{
		if (!MoPub.isSdkInitialized())
			listener.onNativeFail(MoPubErrorCode.NOT_INITIALIZED);
		else
			listener.onNativeLoad(new NativeAd(adUnitId));
	}
}
