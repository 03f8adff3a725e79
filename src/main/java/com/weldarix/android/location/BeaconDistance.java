package com.weldarix.android.location;

import java.io.Serializable;

/**
 * How far one beacon is, in centimetres, as estimated from its signal strength.
 */
public class BeaconDistance implements Serializable {

	private static final long serialVersionUID = -2119529771826310526L;
	public BeaconProximityId proximityId;
	public int distance;

	public BeaconDistance() {
	}

	public BeaconDistance(BeaconProximityId proximityId, int distance) {
		this.proximityId = proximityId;
		this.distance = distance;
	}

	@Override
	public String toString() {
		return proximityId.format() + "=" + distance;
	}
}
