/*
 * Stand-in for the Vungle SDK (not served here).
 */
package com.vungle.warren;

public interface InitCallback
{
	void onSuccess();

	void onError(Throwable throwable);

	void onAutoCacheAdAvailable(String placementId);
}
