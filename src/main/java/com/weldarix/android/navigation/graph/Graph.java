package com.weldarix.android.navigation.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The walkable network of paths. Path points closer than the tolerance are one vertex, and a path
 * point on another path's segment splits that segment, so paths are joined where one meets the
 * other. Vertices, edges and paths are identified by their index.
 */
public class Graph {
	public Path[] paths;
	public GraphOptions options;
	public List<Vertex> vertices = new ArrayList<Vertex>();
	public List<Edge> edges = new ArrayList<Edge>();
	/**
	 * The ids of the edges that touch each vertex.
	 */
	protected List<List<Integer>> vertexEdges = new ArrayList<List<Integer>>();

	public Graph(Path[] paths, GraphOptions options) {
		this.paths = paths;
		this.options = options;
		for (int i = 0; i < paths.length; i++) {
			Vertex prev = null;
			for (Point pt : paths[i].points) {
				Vertex v = findVertex(pt);
				if (v == null)
					v = addVertex(pt);
				if (prev != null && prev != v)
					addEdge(prev.id, v.id, i);
				prev = v;
			}
		}
		int n = vertices.size();
		for (int v = 0; v < n; v++) {
			Point p = vertices.get(v).p;
			for (int i = 0; i < edges.size(); i++) {
				Edge e = edges.get(i);
				Point a = vertices.get(e.s).p, b = vertices.get(e.e).p;
				if (e.s != v && e.e != v && a.z == p.z && b.z == p.z
						&& GraphUtils.closestPointOnSegment(p, a, b).dist <= this.options.tolerance)
					split(e, vertices.get(v));
			}
		}
	}

	public boolean isValid() {
		return !edges.isEmpty();
	}

	public Vertex getVertex(int id) {
		return id >= 0 && id < vertices.size() ? vertices.get(id) : null;
	}

	public Edge getEdge(int id) {
		return id >= 0 && id < edges.size() ? edges.get(id) : null;
	}

	public Path getPath(int id) {
		return id >= 0 && id < paths.length ? paths[id] : null;
	}

	public List<Integer> getEdgeIdsOfVertex(int vertexId) {
		return vertexEdges.get(vertexId);
	}

	/**
	 * The vertex at p, within the tolerance and on p's floor, or null.
	 */
	protected Vertex findVertex(Point p) {
		for (Vertex v : vertices)
			if (v.p.z == p.z && GraphUtils.distance(v.p, p) <= options.tolerance)
				return v;
		return null;
	}

	/**
	 * Returns the vertex at p. A point on an edge splits it there. A point off the graph is joined
	 * to the closest point of its floor's edges by a new two-way, accessible path with ref 0.
	 * Returns null when p's floor has no edge.
	 */
	public Vertex insert(Point p) {
		Vertex v = findVertex(p);
		if (v != null)
			return v;

		Edge closest = null;
		GraphUtils.ClosestPointAndDistance best = null;
		for (Edge e : edges) {
			Point a = vertices.get(e.s).p, b = vertices.get(e.e).p;
			if (a.z != p.z || b.z != p.z)
				continue;
			GraphUtils.ClosestPointAndDistance cpd = GraphUtils.closestPointOnSegment(p, a, b);
			if (best == null || cpd.dist < best.dist) {
				best = cpd;
				closest = e;
			}
		}
		if (closest == null)
			return null;

		Vertex on = findVertex(best.intersection);
		if (on == null) {
			on = addVertex(best.intersection);
			split(closest, on);
		}
		if (best.dist <= options.tolerance)
			return on;

		paths = Arrays.copyOf(paths, paths.length + 1);
		paths[paths.length - 1] = new Path(0, new Point[]{p, on.p}, false, true);
		v = addVertex(p);
		addEdge(v.id, on.id, paths.length - 1);
		return v;
	}

	/**
	 * Cuts edge e at vertex m into e (s to m) and a new edge (m to the old end) of the same path.
	 */
	protected void split(Edge e, Vertex m) {
		int end = e.e;
		vertexEdges.get(end).remove(Integer.valueOf(e.id));
		e.e = m.id;
		e.length = length(vertices.get(e.s).p, m.p);
		vertexEdges.get(m.id).add(e.id);
		addEdge(m.id, end, e.pathId);
	}

	protected Vertex addVertex(Point p) {
		Vertex v = new Vertex(vertices.size(), p);
		vertices.add(v);
		vertexEdges.add(new ArrayList<Integer>());
		return v;
	}

	protected Edge addEdge(int s, int e, int pathId) {
		Edge edge = new Edge(edges.size(), s, e, pathId, length(vertices.get(s).p, vertices.get(e).p));
		edges.add(edge);
		vertexEdges.get(s).add(edge.id);
		vertexEdges.get(e).add(edge.id);
		return edge;
	}

	/**
	 * The planar distance, plus the floor change distance between floors.
	 */
	protected long length(Point a, Point b) {
		long d = Math.round(GraphUtils.distance(a, b));
		return a.z == b.z ? d : d + options.floorChangeDistance;
	}
}
