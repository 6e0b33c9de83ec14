/*
 * Stand-in for the Tapjoy SDK (not served here; its service can't be reached). A request is answered on the main looper, as a service's answer comes later: content
 * is there while Tapjoy is connected, and showing it is seen and dismissed at once.
 */
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement
{
	private final String name;
	private final TJPlacementListener listener;
	private volatile boolean contentAvailable;

	TJPlacement(String name, TJPlacementListener listener)
	{
		this.name = name;
		this.listener = listener;
	}

	public String getName()
	{
		return name;
	}

	public void requestContent()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!Tapjoy.isConnected())
			{
				listener.onRequestFailure(this, new TJError(0, "Tapjoy is not connected."));
				return;
			}
			contentAvailable = true;
			listener.onRequestSuccess(this);
			listener.onContentReady(this);
		});
	}

	public boolean isContentAvailable()
	{
		return contentAvailable;
	}

	public void showContent()
	{
		if (!contentAvailable)
			return;
		contentAvailable = false;
		listener.onContentShow(this);
		listener.onContentDismiss(this);
	}
}
