package com.weldarix.android.navigation;

import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.Location;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.locator.Locator;
import com.weldarix.android.locator.beacon.BeaconRangingResult;
import com.weldarix.android.locator.wifi.WifiScanResult;

/**
 * What NavigationManager tells while navigating: its start and stop, each new position, entering
 * and leaving a store, changing floor, and what its locator reports.
 */
public interface NavigationListener {
	public void onNavigationStarted();

	public void onNavigationStopped();

	public void onNewNavigationPosition(NavigationPosition position);

	public void onEnteringStore(NavigationPosition position);

	public void onLeavingStore(Store store);

	/**
	 * @param previousFloor the floor before, null when there was none.
	 */
	public void onChangingFloor(NavigationPosition position, Floor previousFloor);

	public void onLocationChanged(Location location, Locator locator);

	public void onLocatorStatusChanged(boolean stateEnabled, Locator locator);

	/**
	 * @param locator the locator now used, null when none can be.
	 */
	public void onStartUsingLocator(Object locator);

	public void onNewRangingResult(BeaconRangingResult result);

	public void onNewPosition(BeaconPosition position);

	public void onNewWifiScanResult(WifiScanResult result);

	public void onNewPosition(WifiPosition position);
}
