/*
 * Implements every NavigationListener callback as empty and both where-am-I questions as false; a
 * subclass overrides only the calls it needs, and the rest keep doing nothing.
 */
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
 * Does nothing with the events and sends no where-am-I request on its own.
 */
public class DefaultNavigationDelegate implements NavigationDelegate {

	@Override
	public boolean shouldSendRequestToCheckWhereAmIWithBeaconPosition(BeaconPosition position) {
		// False keeps a beacon position that no local store data knows from being sent to the
		// server to find the store.
		return false;
	}

	@Override
	public boolean shouldSendRequestToCheckWhereAmIWithWifiPosition(WifiPosition position) {
		// Same for Wi-Fi positions: false, so none goes to the server.
		return false;
	}

	@Override
	public void onNavigationStarted() {
	}

	@Override
	public void onNavigationStopped() {
	}

	@Override
	public void onNewNavigationPosition(NavigationPosition position) {
	}

	@Override
	public void onEnteringStore(NavigationPosition position) {
	}

	@Override
	public void onLeavingStore(Store store) {
	}

	@Override
	public void onChangingFloor(NavigationPosition position, Floor previousFloor) {
	}

	@Override
	public void onLocationChanged(Location location, Locator locator) {
	}

	@Override
	public void onLocatorStatusChanged(boolean stateEnabled, Locator locator) {
	}

	/**
	 * Also reached with null when no locator can be used.
	 */
	@Override
	public void onStartUsingLocator(Object locator) {
	}

	@Override
	public void onNewRangingResult(BeaconRangingResult result) {
	}

	@Override
	public void onNewPosition(BeaconPosition position) {
	}

	@Override
	public void onNewWifiScanResult(WifiScanResult result) {
	}

	/**
	 * Overload picked by argument type; beacon positions go to the other onNewPosition.
	 */
	@Override
	public void onNewPosition(WifiPosition position) {
	}
}
