/*
 * Stand-in for Singular's attribution SDK (not served here): the settings that Singular.init reads.
 */
package com.singular.sdk;

public class SingularConfig
{
	final String apiKey;
	public boolean enableLogging;
	public int logLevel;

	public SingularConfig(String apiKey, String secret)
	{
		this.apiKey = apiKey;
	}
}
