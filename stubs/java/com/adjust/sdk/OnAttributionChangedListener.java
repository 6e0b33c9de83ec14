/*
 * Stand-in for Adjust's attribution SDK (not served here).
 */
package com.adjust.sdk;

public interface OnAttributionChangedListener
{
	void onAttributionChanged(AdjustAttribution attribution);
}
