package com.weldarix.android.location;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The beacons heard in one ranging period with their distances. No beacon makes it unknown.
 */
public class BeaconPosition {
	private final BeaconDistance[] distances;

	public BeaconPosition(BeaconDistance[] distances) {
		this.distances = distances;
	}

	public BeaconDistance[] getDistances() {
		return distances;
	}

	/**
	 * A copy of the distances, the closest first.
	 */
	@JsonIgnore
	public BeaconDistance[] getDistancesSortedByCloseness() {
		BeaconDistance[] sorted = distances.clone();
		Arrays.sort(sorted, new Comparator<BeaconDistance>() {
			@Override
			public int compare(BeaconDistance a, BeaconDistance b) {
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
	 * The distances closest first, e.g. "uuid:1:2=150,uuid:1:3=420".
	 */
	public String format() {
		StringBuilder str = new StringBuilder();
		for (BeaconDistance d : getDistancesSortedByCloseness()) {
			if (str.length() > 0)
				str.append(',');
			str.append(d);
		}
		return str.toString();
	}

	@Override
	public String toString() {
		return "BeaconPosition [" + format() + "]";
	}
}
