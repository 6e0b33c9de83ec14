/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached): the offer wall, a plain page naming the placement and the user; back closes it.
 */
package com.fyber.ads.ofw;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OfferWallActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText("Offer wall " + getIntent().getStringExtra("placementId") + " for " + getIntent().getStringExtra("userId"));
		setContentView(view);
	}
}
