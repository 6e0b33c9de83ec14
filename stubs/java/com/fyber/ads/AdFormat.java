/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached).
 */
package com.fyber.ads;

public enum AdFormat
{
	OFFER_WALL
}
