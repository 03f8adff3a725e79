/*
 * Extends the generic locator for WifiLocation results and adds a query for the current
 * WifiPosition.
 */
package com.weldarix.android.locator.wifi;

import com.weldarix.android.location.WifiLocation;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.locator.Locator;

/**
 * WifiLocator interface
 *
 */
public interface WifiLocator extends Locator<WifiLocation> {
    public WifiPosition getCurrentWifiPosition();
}
