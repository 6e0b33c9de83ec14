/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached).
 */
package com.mopub.common;

public interface SdkInitializationListener
{
	void onInitializationFinished();
}
