package com.weldarix.android.navigation.graph;

/**
 * Options of the graphs built from a store's paths. Distances are physical (centimetres).
 */
public class GraphOptions {

	/**
	 * Points closer than this are one vertex, and a point closer than this to a path lies on it.
	 */
	public float tolerance = 1f;

	/**
	 * Added to the length of an edge that joins two floors.
	 */
	public long floorChangeDistance = 1000;

	public GraphOptions() {
	}

	@Override
	public String toString() {
		return "GraphOptions [tolerance=" + tolerance + ", floorChangeDistance=" + floorChangeDistance + "]";
	}
}
