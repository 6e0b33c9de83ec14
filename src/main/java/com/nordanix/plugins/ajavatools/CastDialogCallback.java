/*
 * Reports the cast dialog's outcome: a device chosen by name, or stopping the cast.
 */
package com.nordanix.plugins.ajavatools;

public interface CastDialogCallback {
	void onCastDeviceSelected(String deviceName);

	void onStopCastingClicked();
}
