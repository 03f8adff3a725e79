package com.weldarix.android.navigation.graph;

import java.util.Arrays;

/**
 * A walkable line through points. ref is the id of the store's path it comes from, 0 for a path
 * added by Graph.insert. A one-way path is walked in the order of its points only.
 */
public class Path {
	public long ref;
	public Point[] points;
	public boolean oneWay;
	public boolean accessible;

	public Path(long ref, Point[] points, boolean oneWay, boolean accessible) {
		this.ref = ref;
		this.points = points;
		this.oneWay = oneWay;
		this.accessible = accessible;
	}

	@Override
	public String toString() {
		return "Path [ref=" + ref + ", points=" + Arrays.toString(points) + ", oneWay=" + oneWay + ", accessible=" + accessible + "]";
	}
}
