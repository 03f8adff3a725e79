package com.weldarix.android.navigation.graph;

/**
 * A vertex of a graph; id is its index in the graph.
 */
public class Vertex {
	public int id;
	public Point p;

	public Vertex(int id, Point p) {
		this.id = id;
		this.p = p;
	}

	@Override
	public String toString() {
		return "Vertex [id=" + id + ", p=" + p + "]";
	}
}
