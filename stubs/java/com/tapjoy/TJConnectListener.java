/*
 * Stand-in for the Tapjoy SDK (not served here; its service can't be reached).
 */
package com.tapjoy;

public interface TJConnectListener
{
	void onConnectSuccess();

	void onConnectFailure();
}
