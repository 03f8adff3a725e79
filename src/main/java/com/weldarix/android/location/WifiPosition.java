package com.weldarix.android.location;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The access points of one Wi-Fi scan with their distances. No access point makes it unknown.
 */
public class WifiPosition {
	private final WifiDistance[] distances;

	public WifiPosition(WifiDistance[] distances) {
		this.distances = distances;
	}

	public WifiDistance[] getDistances() {
		return distances;
	}

	/**
	 * A copy of the distances, the closest first.
	 */
	@JsonIgnore
	public WifiDistance[] getDistancesSortedByCloseness() {
		WifiDistance[] sorted = distances.clone();
		Arrays.sort(sorted, new Comparator<WifiDistance>() {
			@Override
			public int compare(WifiDistance a, WifiDistance b) {
				return a.distance < b.distance ? -1 : (a.distance == b.distance ? 0 : 1);
			}
		});
		return sorted;
	}

	@JsonIgnore
	public boolean isUnknown() {
		return distances.length == 0;
	}

	/**
	 * The distances closest first, e.g. "aabbccddee1f=800,aabbccddee2f=1500".
	 */
	public String format() {
		StringBuilder str = new StringBuilder();
		for (WifiDistance d : getDistancesSortedByCloseness()) {
			if (str.length() > 0)
				str.append(',');
			str.append(d);
		}
		return str.toString();
	}

	@Override
	public String toString() {
		return "WifiPosition [" + format() + "]";
	}
}
