package com.weldarix.android.navigation.location;

import com.weldarix.android.navigation.graph.Vertex;

/**
 * An estimated position. location.p is the physical point; location.id is the graph vertex there,
 * or -1 for a point between vertices. error is the gap, in physical units, between the measured
 * and the computed station distances (a root mean square, nearer stations weighing more).
 */
public class Position {
	public Vertex location;
	public double error;

	public Position(Vertex location, double error) {
		this.location = location;
		this.error = error;
	}

	@Override
	public String toString() {
		return "Position [location=" + location + ", error=" + error + "]";
	}
}
