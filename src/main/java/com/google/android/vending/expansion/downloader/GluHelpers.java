package com.google.android.vending.expansion.downloader;

import android.content.Context;

import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

import java.io.File;

public class GluHelpers
{
	/**
	 * A value of the app's configuration, or null when it has none.
	 */
	public static String getProperty(Context context, String name)
	{
		return Common.get(PropertiesUtil.getProperties(InternalUtil.loadConfig(context)), name);
	}

	public static File getObbDir(Context context)
	{
		return context.getObbDir();
	}
}
