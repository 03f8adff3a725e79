/*
 * Callback for a settings swap, given the old and new objects.
 */
package com.weldarix.android.settings;

public interface SettingsListener {

	void onSettingsUpdated(Settings oldSettings, Settings newSettings);

}
