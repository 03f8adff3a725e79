package com.weldarix.android.navigation.route;

import com.weldarix.android.navigation.graph.Edge;
import com.weldarix.android.navigation.graph.Graph;
import com.weldarix.android.navigation.graph.GraphUtils;
import com.weldarix.android.navigation.graph.Point;

import java.util.Arrays;

/**
 * A route through a graph from one vertex to another, as steps in travel order.
 */
public class Route {
	public Graph graph;
	public Step[] steps;
	public int startVertexId;
	public int endVertexId;

	public Route(Graph graph, Step[] steps, int startVertexId, int endVertexId) {
		this.graph = graph;
		this.steps = steps;
		this.startVertexId = startVertexId;
		this.endVertexId = endVertexId;
	}

	public boolean isValid() {
		return graph != null && steps != null && steps.length > 0;
	}

	/**
	 * The step and edge of the route closest to p, on p's floor, or null when the route does not
	 * pass p's floor.
	 */
	public Enroute getEnroute(Point p) {
		Enroute res = null;
		double best = Double.MAX_VALUE;
		for (Step s : steps) {
			for (int i = 0; i < s.edgeIds.length; i++) {
				Edge e = graph.getEdge(s.edgeIds[i]);
				Point a = graph.getVertex(s.forward ? e.s : e.e).p;
				Point b = graph.getVertex(s.forward ? e.e : e.s).p;
				if (a.z != p.z || b.z != p.z)
					continue;
				GraphUtils.ClosestPointAndDistance cpd = GraphUtils.closestPointOnSegment(p, a, b);
				if (cpd.dist < best) {
					best = cpd.dist;
					long left = Math.round(GraphUtils.distance(cpd.intersection, b));
					for (int j = i + 1; j < s.edgeIds.length; j++)
						left += graph.getEdge(s.edgeIds[j]).length;
					res = new Enroute(s, e.id, left);
				}
			}
		}
		return res;
	}

	/**
	 * The point of the route closest to p, on p's floor, or null when the route does not pass p's
	 * floor.
	 */
	public GraphUtils.ClosestPointAndDistance getClosestPointAndDistance(Point p) {
		GraphUtils.ClosestPointAndDistance res = null;
		for (Step s : steps) {
			for (int id : s.edgeIds) {
				Edge e = graph.getEdge(id);
				Point a = graph.getVertex(e.s).p, b = graph.getVertex(e.e).p;
				if (a.z != p.z || b.z != p.z)
					continue;
				GraphUtils.ClosestPointAndDistance cpd = GraphUtils.closestPointOnSegment(p, a, b);
				if (res == null || cpd.dist < res.dist)
					res = cpd;
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return "Route [steps=" + Arrays.toString(steps) + ", startVertexId=" + startVertexId + ", endVertexId=" + endVertexId + "]";
	}
}
