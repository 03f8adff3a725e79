package com.weldarix.android.locator.wifi;

import java.util.Locale;

/**
 * One access point heard in a Wi-Fi scan. The BSSID is kept as 12 lower-case hex digits without
 * separators, the form the store data uses.
 */
public class WifiScanResult {
	public String bssid;
	public String ssid;
	/**
	 * Signal strength in dBm.
	 */
	public int level;
	/**
	 * Channel frequency in MHz.
	 */
	public int frequency;

	public WifiScanResult(String bssid, String ssid, int level, int frequency) {
		this.bssid = normalizeBssid(bssid);
		this.ssid = ssid;
		this.level = level;
		this.frequency = frequency;
	}

	/**
	 * "AA:BB:CC:DD:EE:1F" becomes "aabbccddee1f".
	 */
	public static String normalizeBssid(String bssid) {
		return bssid == null ? null : bssid.replace(":", "").replace("-", "").toLowerCase(Locale.US);
	}

	@Override
	public String toString() {
		return "WifiScanResult [" + bssid + " " + ssid + " " + level + "dBm " + frequency + "MHz]";
	}
}
