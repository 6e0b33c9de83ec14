package com.nordanix.plugins.ajavatools;

import android.app.Activity;

/**
 * Handed in by the game: the activity that dialogs and views are shown on.
 */
public interface AJavaToolsPlatformEnvironment {
	Activity getCurrentActivity();
}
