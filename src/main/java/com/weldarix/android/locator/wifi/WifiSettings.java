package com.weldarix.android.locator.wifi;

/**
 * How the Wi-Fi locator scans. Intervals are in ms; the system may throttle scans further.
 */
public class WifiSettings {
	public static final WifiSettings sharedInstance = new WifiSettings();

	public long scanInterval = 30000;
	public long realTimeScanInterval = 10000;

	public WifiSettings() {
	}
}
