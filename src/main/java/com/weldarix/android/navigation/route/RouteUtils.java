package com.weldarix.android.navigation.route;

import com.weldarix.android.navigation.graph.Edge;
import com.weldarix.android.navigation.graph.Graph;
import com.weldarix.android.navigation.graph.GraphUtils;
import com.weldarix.android.navigation.graph.Path;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.graph.Vertex;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.PriorityQueue;

public class RouteUtils {

	/**
	 * The shortest route from one vertex to another, or null when there is none. One-way paths
	 * are walked in the order of their points only; with options.accessible only accessible paths
	 * are used. Consecutive edges walked along one path in one direction make one step, except
	 * that edges between floors make steps of their own. A step's turnAngle is the turn from the
	 * last heading before it to its first heading (positive turns clockwise), 0 for the first step
	 * and for steps between floors.
	 */
	public static Route computeBestRoute(Graph graph, Vertex from, Vertex to, RouteOptions options) {
		boolean accessibleOnly = options.accessible;

		int n = graph.vertices.size();
		long[] dist = new long[n];
		int[] via = new int[n];
		Arrays.fill(dist, Long.MAX_VALUE);
		Arrays.fill(via, -1);
		dist[from.id] = 0;
		PriorityQueue<long[]> queue = new PriorityQueue<long[]>(16, new Comparator<long[]>() {
			@Override
			public int compare(long[] a, long[] b) {
				return a[0] < b[0] ? -1 : (a[0] > b[0] ? 1 : 0);
			}
		});
		queue.add(new long[]{0, from.id});
		while (!queue.isEmpty()) {
			long[] top = queue.poll();
			int u = (int) top[1];
			if (top[0] > dist[u])
				continue;
			if (u == to.id)
				break;
			for (int eid : graph.getEdgeIdsOfVertex(u)) {
				Edge e = graph.getEdge(eid);
				Path p = graph.getPath(e.pathId);
				if (accessibleOnly && !p.accessible)
					continue;
				int w;
				if (e.s == u)
					w = e.e;
				else if (!p.oneWay)
					w = e.s;
				else
					continue;
				long d = dist[u] + e.length;
				if (d < dist[w]) {
					dist[w] = d;
					via[w] = eid;
					queue.add(new long[]{d, w});
				}
			}
		}
		if (dist[to.id] == Long.MAX_VALUE)
			return null;

		// Walk back from the destination, prepending edges to the first step while they continue it.
		LinkedList<Step> steps = new LinkedList<Step>();
		Step current = null;
		boolean currentCrossing = false;
		int v = to.id;
		while (v != from.id) {
			Edge e = graph.getEdge(via[v]);
			boolean forward = e.e == v;
			int u = forward ? e.s : e.e;
			boolean crossing = isCrossing(graph, e);
			if (current != null && current.pathId == e.pathId && current.forward == forward && currentCrossing == crossing) {
				current.push(u, e.id, e.length);
			} else {
				current = new Step(0, e.pathId, new int[]{e.id}, forward, e.length, u, v, 0);
				currentCrossing = crossing;
				steps.addFirst(current);
			}
			v = u;
		}

		Integer lastHeading = null;
		int sequence = 0;
		for (Step s : steps) {
			s.sequence = sequence++;
			Integer first = null, last = null;
			for (int eid : s.edgeIds) {
				Edge e = graph.getEdge(eid);
				Point a = graph.getVertex(s.forward ? e.s : e.e).p;
				Point b = graph.getVertex(s.forward ? e.e : e.s).p;
				if (a.z != b.z || (a.x == b.x && a.y == b.y))
					continue;
				last = GraphUtils.heading(a, b);
				if (first == null)
					first = last;
			}
			s.turnAngle = (lastHeading != null && first != null) ? GraphUtils.turn(lastHeading, first) : 0;
			if (last != null)
				lastHeading = last;
		}

		return new Route(graph, steps.toArray(new Step[0]), from.id, to.id);
	}

	private static boolean isCrossing(Graph graph, Edge e) {
		return graph.getVertex(e.s).p.z != graph.getVertex(e.e).p.z;
	}
}
