package com.weldarix.android.locator.beacon;

/**
 * How the beacon locator ranges. Periods are in ms.
 */
public class BeaconSettings {
	public static final BeaconSettings sharedInstance = new BeaconSettings();

	/**
	 * The advertisements heard during a period make one ranging result and one position.
	 */
	public long rangingPeriod = 5000;
	public long realTimeRangingPeriod = 1000;

	/**
	 * The n of the log-distance path loss model: distance = 10 ^ ((txPower - rssi) / (10 * n)) metres.
	 */
	public double pathLossExponent = 2.0;

	public BeaconSettings() {
	}
}
