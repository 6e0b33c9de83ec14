/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached). A video loads at once once the SDK is initialized, and showing it plays through at
 * once: started, completed with the selected reward, closed. Every rewarded ad unit is served with
 * the reward that this stand-in's ad server is configured with, 10 coins.
 */
package com.mopub.mobileads;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideos
{
	private static final MoPubReward SERVED_REWARD = MoPubReward.success("coins", 10);

	private static final Set<String> sLoaded = ConcurrentHashMap.newKeySet();
	private static final Map<String, MoPubReward> sSelected = new ConcurrentHashMap<>();
	private static volatile MoPubRewardedVideoListener sListener;

	public static void setRewardedVideoListener(MoPubRewardedVideoListener listener)
	{
		sListener = listener;
	}

	public static boolean hasRewardedVideo(String adUnitId)
	{
		return sLoaded.contains(adUnitId);
	}

	public static void loadRewardedVideo(String adUnitId, MoPubRewardedVideoManager.RequestParameters parameters)
	{
		MoPubRewardedVideoListener listener = sListener;
		if (!MoPub.isSdkInitialized())
		{
			if (listener != null)
				listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NOT_INITIALIZED);
			return;
		}
		sLoaded.add(adUnitId);
		if (listener != null)
			listener.onRewardedVideoLoadSuccess(adUnitId);
	}

	public static Set<MoPubReward> getAvailableRewards(String adUnitId)
	{
		return hasRewardedVideo(adUnitId) ? Collections.singleton(SERVED_REWARD) : Collections.<MoPubReward>emptySet();
	}

	public static void selectReward(String adUnitId, MoPubReward reward)
	{
		sSelected.put(adUnitId, reward);
	}

	public static void showRewardedVideo(String adUnitId)
	{
		MoPubRewardedVideoListener listener = sListener;
		if (!sLoaded.remove(adUnitId))
		{
			if (listener != null)
				listener.onRewardedVideoPlaybackError(adUnitId, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
			return;
		}
		MoPubReward reward = sSelected.containsKey(adUnitId) ? sSelected.remove(adUnitId) : SERVED_REWARD;
		if (listener != null)
		{
			listener.onRewardedVideoStarted(adUnitId);
			listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), reward);
			listener.onRewardedVideoClosed(adUnitId);
		}
	}
}
