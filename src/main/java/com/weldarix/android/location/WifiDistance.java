package com.weldarix.android.location;

import java.io.Serializable;

/**
 * How far one access point is, in centimetres, as estimated from its signal strength.
 */
public class WifiDistance implements Serializable {

	private static final long serialVersionUID = 6301794424932707146L;
	public String bssid;
	public int distance;

	public WifiDistance() {
	}

	public WifiDistance(String bssid, int distance) {
		this.bssid = bssid;
		this.distance = distance;
	}

	@Override
	public String toString() {
		return bssid + "=" + distance;
	}
}
