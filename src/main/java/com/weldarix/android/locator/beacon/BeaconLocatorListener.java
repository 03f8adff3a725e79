/*
 * Callbacks a beacon locator adds to the LocatorListener ones: each ranging period's raw readings,
 * then its position.
 */
package com.weldarix.android.locator.beacon;

import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.locator.LocatorListener;

public interface BeaconLocatorListener extends LocatorListener {
	public void onNewRangingResult(BeaconRangingResult result);

	public void onNewPosition(BeaconPosition position);
}
