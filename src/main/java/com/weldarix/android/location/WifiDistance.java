package com.weldarix.android.location;

/**
 * How far one access point is, in centimetres, as estimated from its signal strength.
 */
public class WifiDistance {
	public String bssid;
	public int distance;

	public WifiDistance(String bssid, int distance) {
		this.bssid = bssid;
		this.distance = distance;
	}

	@Override
	public String toString() {
		return bssid + "=" + distance;
	}
}
