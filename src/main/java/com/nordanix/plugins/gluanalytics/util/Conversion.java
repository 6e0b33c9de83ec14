package com.nordanix.plugins.gluanalytics.util;

public class Conversion {

	/**
	 * Rounded to the nearest cent, so 4.99 gives 499.
	 */
	public static long usdToCents(final double usd) {
		return Math.round(usd * 100.0);
	}

	public static double centsToUsd(final long cents) {
		return cents / 100.0;
	}
}
