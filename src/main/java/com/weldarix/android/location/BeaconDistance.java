package com.weldarix.android.location;

/**
 * How far one beacon is, in centimetres, as estimated from its signal strength.
 */
public class BeaconDistance {
	public BeaconProximityId proximityId;
	public int distance;

	public BeaconDistance(BeaconProximityId proximityId, int distance) {
		this.proximityId = proximityId;
		this.distance = distance;
	}

	@Override
	public String toString() {
		return proximityId.format() + "=" + distance;
	}
}
