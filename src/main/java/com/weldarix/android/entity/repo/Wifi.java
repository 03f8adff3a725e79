package com.weldarix.android.entity.repo;

/**
 * A Wi-Fi access point of a store, identified by its BSSID, at floor coordinates.
 */
public class Wifi {
	public long id;
	public long floorId;
	public int floorX;
	public int floorY;
	public String bssid;
	public boolean navigateEnabled = true;

	public Wifi() {
	}

	public boolean isNavigateEnabled() {
		return navigateEnabled;
	}

	@Override
	public String toString() {
		return "Wifi [id=" + id + ", bssid=" + bssid + ", floorId=" + floorId + "]";
	}
}
