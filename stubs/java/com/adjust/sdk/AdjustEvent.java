/*
 * Stand-in for Adjust's attribution SDK (not served here): one event, under its token.
 */
package com.adjust.sdk;

public class AdjustEvent
{
	final String eventToken;
	Double revenue;
	String currency;

	public AdjustEvent(String eventToken)
	{
		this.eventToken = eventToken;
	}

	public void setRevenue(double revenue, String currency)
	{
		this.revenue = revenue;
		this.currency = currency;
	}
}
