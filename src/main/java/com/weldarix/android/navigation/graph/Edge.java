package com.weldarix.android.navigation.graph;

/**
 * A segment of a path from vertex s to vertex e, in the order of the path's points. pathId is the
 * index of the path in the graph, length the distance in physical units.
 */
public class Edge {
	public int id;
	public int s;
	public int e;
	public int pathId;
	public long length;

	public Edge(int id, int s, int e, int pathId, long length) {
		this.id = id;
		this.s = s;
		this.e = e;
		this.pathId = pathId;
		this.length = length;
	}

	@Override
	public String toString() {
		return "Edge [id=" + id + ", s=" + s + ", e=" + e + ", pathId=" + pathId + ", length=" + length + "]";
	}
}
