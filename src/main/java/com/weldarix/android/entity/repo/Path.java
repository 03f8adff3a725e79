package com.weldarix.android.entity.repo;

import com.weldarix.android.navigation.graph.Point;

/**
 * A walkable line of a store, in floor coordinates; a path between floors has points on each.
 * A one-way path is walked in the order of its points only. Navigation (positioning) and
 * wayfinding (routes) each use the paths enabled for them.
 */
public class Path {
	public enum Type {
		Hallway, Elevator, Stairs;

		/**
		 * Whether a wheelchair can take it.
		 */
		public boolean isAccessible() {
			return this != Stairs;
		}
	}

	public long id;
	public Type type = Type.Hallway;
	public Point[] points;
	public boolean oneWay;
	public boolean navigateEnabled = true;
	public boolean wayFindingEnabled = true;

	public Path() {
	}

	public boolean isNavigateEnabled() {
		return navigateEnabled;
	}

	public boolean isWayFindingEnabled() {
		return wayFindingEnabled;
	}

	@Override
	public String toString() {
		return "Path [id=" + id + ", type=" + type + ", oneWay=" + oneWay + "]";
	}
}
