package com.weldarix.android.navigation.location;

import com.weldarix.android.navigation.graph.Edge;
import com.weldarix.android.navigation.graph.Graph;
import com.weldarix.android.navigation.graph.GraphUtils;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.graph.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Estimates positions from distances to stations. The candidates are the graph's vertices and
 * points every options.resolution along its edges, so a position is always on a walkable path;
 * on a floor without paths the stations' weighted centre is the only candidate.
 */
public class NavMap {
	public Graph graph;
	public Station[] stations;
	public NavOptions options;

	public NavMap(Graph graph, Station[] stations, NavOptions options) {
		this.graph = graph;
		this.stations = stations;
		this.options = options;
	}

	/**
	 * The best positions on the floor for the given station distances, best first and at most
	 * maxResults of them. Only known stations on that floor count; null when there is none.
	 */
	public List<Position> getPositions(long[] stationRefs, long[] distances, long floorId, int maxResults) {
		List<Station> used = new ArrayList<Station>();
		List<Long> ds = new ArrayList<Long>();
		for (int i = 0; i < stationRefs.length; i++) {
			for (Station s : stations) {
				if (s.ref == stationRefs[i] && s.p.z == floorId) {
					used.add(s);
					ds.add(distances[i]);
					break;
				}
			}
		}
		if (used.isEmpty())
			return null;

		List<Point> candidates = new ArrayList<Point>();
		List<Integer> ids = new ArrayList<Integer>();
		for (Vertex v : graph.vertices) {
			if (v.p.z == floorId) {
				candidates.add(v.p);
				ids.add(v.id);
			}
		}
		for (Edge e : graph.edges) {
			Point a = graph.getVertex(e.s).p, b = graph.getVertex(e.e).p;
			if (a.z != floorId || b.z != floorId || options.resolution <= 0)
				continue;
			double len = GraphUtils.distance(a, b);
			for (double t = options.resolution; t < len; t += options.resolution) {
				candidates.add(new Point((float) (a.x + (b.x - a.x) * t / len), (float) (a.y + (b.y - a.y) * t / len), floorId));
				ids.add(-1);
			}
		}
		if (candidates.isEmpty()) {
			double x = 0, y = 0, sw = 0;
			for (int i = 0; i < used.size(); i++) {
				double w = 1.0 / (1 + ds.get(i));
				x += used.get(i).p.x * w;
				y += used.get(i).p.y * w;
				sw += w;
			}
			candidates.add(new Point((float) (x / sw), (float) (y / sw), floorId));
			ids.add(-1);
		}

		List<Position> res = new ArrayList<Position>();
		for (int c = 0; c < candidates.size(); c++) {
			Point p = candidates.get(c);
			double sum = 0, sw = 0;
			for (int i = 0; i < used.size(); i++) {
				double w = 1.0 / (1 + ds.get(i));
				double gap = GraphUtils.distance(p, used.get(i).p) - ds.get(i);
				sum += w * gap * gap;
				sw += w;
			}
			res.add(new Position(new Vertex(ids.get(c), p), Math.sqrt(sum / sw)));
		}
		Collections.sort(res, new Comparator<Position>() {
			@Override
			public int compare(Position a, Position b) {
				return Double.compare(a.error, b.error);
			}
		});
		return maxResults > 0 && res.size() > maxResults ? new ArrayList<Position>(res.subList(0, maxResults)) : res;
	}
}
