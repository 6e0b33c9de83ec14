/*
 * Stand-in for the Unity Ads SDK (not served here): values handed to the SDK.
 */
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData
{
	public MetaData(Context context)
	{
	}

	public void set(String key, Object value)
	{
	}

	public void commit()
	{
	}
}
