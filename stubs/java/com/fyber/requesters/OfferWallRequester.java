/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached). While Fyber is started, a request is answered at once with the intent that opens the
 * offer wall (the stand-in's plain OfferWallActivity) for the placement and Fyber's current user.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;
import com.fyber.ads.ofw.OfferWallActivity;

public class OfferWallRequester
{
	private final RequestCallback callback;
	private String placementId;

	private OfferWallRequester(RequestCallback callback)
	{
		this.callback = callback;
	}

	public static OfferWallRequester create(RequestCallback callback)
	{
		return new OfferWallRequester(callback);
	}

	public OfferWallRequester closeOnRedirect(boolean closeOnRedirect)
	{
		return this;
	}

	public OfferWallRequester withPlacementId(String placementId)
	{
		this.placementId = placementId;
		return this;
	}

	public void request(Context context)
	{
		if (Fyber.getAppId() == null)
		{
			callback.onRequestError(new RequestError("Fyber is not started."));
			return;
		}
		callback.onAdAvailable(new Intent(context, OfferWallActivity.class)
				.putExtra("placementId", placementId)
				.putExtra("userId", Fyber.getUserId()));
	}
}
