/*
 * Stand-in for the MoPub ad SDK (not served here; its ad service can't be reached): settings handed on to the mediated networks.
 */
package com.mopub.common;

public interface MediationSettings
{
}
