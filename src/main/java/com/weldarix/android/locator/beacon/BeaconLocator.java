package com.weldarix.android.locator.beacon;

import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.locator.Locator;

/**
 * A locator that ranges beacons; its {@link BeaconLocatorListener}s hear each ranging result and
 * the position it gives.
 */
public interface BeaconLocator extends Locator<BeaconPosition> {
}
