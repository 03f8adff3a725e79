package com.weldarix.android.locator.gps;

/**
 * The GPS section of the settings; it has no options of its own.
 */
public class GPSSettings {
	public static final GPSSettings sharedInstance = new GPSSettings();

	public GPSSettings() {
	}
}
