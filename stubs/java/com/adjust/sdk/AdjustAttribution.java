/*
 * Stand-in for Adjust's attribution SDK (not served here): where an install came from.
 */
package com.adjust.sdk;

public class AdjustAttribution
{
	public final String network;
	public final String campaign;

	AdjustAttribution(String network, String campaign)
	{
		this.network = network;
		this.campaign = campaign;
	}
}
