package com.weldarix.android.locator;

import com.weldarix.android.location.Location;

/**
 * What every {@link Locator} tells its listeners.
 */
public interface LocatorListener {
	/**
	 * A reading of another place than the previous one.
	 */
	public void onLocationChanged(Location location, Locator locator);

	/**
	 * The radio the locator reads was turned on or off.
	 */
	public void onLocatorStatusChanged(boolean stateEnabled, Locator locator);
}
