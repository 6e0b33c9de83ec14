/*
 * Stand-in for the Tapjoy SDK (not served here; its service can't be reached): a purchase or reward that content asks for.
 */
package com.tapjoy;

public interface TJActionRequest
{
}
