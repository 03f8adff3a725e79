package com.weldarix.android.entity.repo;

/**
 * A beacon of a store, identified by uuid, major and minor, at floor coordinates.
 */
public class Beacon {
	public long id;
	public long floorId;
	public int floorX;
	public int floorY;
	public String uuid;
	public int major;
	public int minor;
	public boolean navigateEnabled = true;

	public Beacon() {
	}

	public boolean isNavigateEnabled() {
		return navigateEnabled;
	}

	@Override
	public String toString() {
		return "Beacon [id=" + id + ", " + uuid + ":" + major + ":" + minor + ", floorId=" + floorId + "]";
	}
}
