package com.weldarix.android.navigation.location;

/**
 * Options of the navigation maps. Distances are physical (centimetres).
 */
public class NavOptions {

	/**
	 * How close counts as arrived at a destination.
	 */
	public long accuracy = 300;

	/**
	 * The spacing of the candidate points taken along the paths.
	 */
	public long resolution = 50;

	public NavOptions() {
	}

	@Override
	public String toString() {
		return "NavOptions [accuracy=" + accuracy + ", resolution=" + resolution + "]";
	}
}
