package com.weldarix.android.navigation.location;

import com.weldarix.android.navigation.graph.Point;

/**
 * A beacon or access point of a navigation map: ref is its id in the store, p its physical point.
 */
public class Station {
	public long ref;
	public Point p;

	public Station(long ref, Point p) {
		this.ref = ref;
		this.p = p;
	}

	@Override
	public String toString() {
		return "Station [ref=" + ref + ", p=" + p + "]";
	}
}
