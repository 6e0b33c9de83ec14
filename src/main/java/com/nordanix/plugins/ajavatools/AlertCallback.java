package com.nordanix.plugins.ajavatools;

public interface AlertCallback {
	/**
	 * @param buttonId the DialogInterface BUTTON_* constant of the button pressed
	 */
	void onAlertButtonClicked(int buttonId);
}
