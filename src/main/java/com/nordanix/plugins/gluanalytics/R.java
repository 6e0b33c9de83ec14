package com.nordanix.plugins.gluanalytics;

public final class R
{
	public R()
	{}
}
