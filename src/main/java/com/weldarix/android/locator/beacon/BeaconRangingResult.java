package com.weldarix.android.locator.beacon;

import com.weldarix.android.location.BeaconProximityId;

import java.util.List;

/**
 * The beacons heard during one ranging period.
 */
public class BeaconRangingResult {

	/**
	 * One beacon: its mean signal strength over the period, the strength it advertises at one
	 * metre, and how many advertisements were heard.
	 */
	public static class Reading {
		public final BeaconProximityId proximityId;
		public final int rssi;
		public final int txPower;
		public final int count;

		public Reading(BeaconProximityId proximityId, int rssi, int txPower, int count) {
			this.proximityId = proximityId;
			this.rssi = rssi;
			this.txPower = txPower;
			this.count = count;
		}

		@Override
		public String toString() {
			return proximityId.format() + "(rssi " + rssi + ", tx " + txPower + ", n " + count + ")";
		}
	}

	public final List<Reading> readings;

	public BeaconRangingResult(List<Reading> readings) {
		this.readings = readings;
	}

	@Override
	public String toString() {
		return "BeaconRangingResult " + readings;
	}
}
