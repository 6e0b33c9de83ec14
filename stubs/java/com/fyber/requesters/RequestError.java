/*
 * Stand-in for the Fyber SDK (not served here; its service can't be reached).
 */
package com.fyber.requesters;

public class RequestError
{
	private final String description;

	RequestError(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}
}
