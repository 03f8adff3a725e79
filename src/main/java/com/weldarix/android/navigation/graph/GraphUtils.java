package com.weldarix.android.navigation.graph;

/**
 * Geometry helpers on points of one floor.
 */
public class GraphUtils {

	/**
	 * The closest point of a segment or route to a given point, and its distance to it.
	 */
	public static class ClosestPointAndDistance {
		public Point intersection;
		public double dist;

		public ClosestPointAndDistance(Point intersection, double dist) {
			this.intersection = intersection;
			this.dist = dist;
		}

		@Override
		public String toString() {
			return "ClosestPointAndDistance [intersection=" + intersection + ", dist=" + dist + "]";
		}
	}

	/**
	 * The angle in degrees (0 to 180) between two headings given in degrees.
	 */
	public static int diff(int a, int b) {
		int d = Math.abs(a - b) % 360;
		return d > 180 ? 360 - d : d;
	}

	/**
	 * The turn in degrees from heading a to heading b, in (-180, 180]; positive turns clockwise.
	 */
	public static int turn(int a, int b) {
		int d = ((b - a) % 360 + 360) % 360;
		return d > 180 ? d - 360 : d;
	}

	/**
	 * The heading from a to b in degrees, clockwise from the y axis pointing up (to smaller y).
	 */
	public static int heading(Point a, Point b) {
		return (int) Math.round(Math.toDegrees(Math.atan2(b.x - a.x, a.y - b.y)));
	}

	/**
	 * The distance between two points in the plane, whatever their floors.
	 */
	public static double distance(Point a, Point b) {
		return Math.hypot(b.x - a.x, b.y - a.y);
	}

	/**
	 * The point of segment a-b closest to p, on the floor of a.
	 */
	public static ClosestPointAndDistance closestPointOnSegment(Point p, Point a, Point b) {
		double dx = b.x - a.x, dy = b.y - a.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		Point c = new Point((float) (a.x + t * dx), (float) (a.y + t * dy), a.z);
		return new ClosestPointAndDistance(c, distance(p, c));
	}
}
