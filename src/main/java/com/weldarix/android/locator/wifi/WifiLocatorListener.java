/*
 * Wi-Fi locator callbacks: one per access point heard in a scan, one per new position.
 */
package com.weldarix.android.locator.wifi;

import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.locator.LocatorListener;

public interface WifiLocatorListener extends LocatorListener {
	/**
	 * One access point of a scan.
	 */
	public void onNewWifiScanResult(WifiScanResult result);

	public void onNewPosition(WifiPosition position);
}
