/*
 * Stand-in for the HyprMX SDK (not served here).
 */
package com.hyprmx.android.sdk.core;

public interface HyprMXIf
{
	interface HyprMXInitializationListener
	{
		void initializationComplete();

		void initializationFailed();
	}
}
