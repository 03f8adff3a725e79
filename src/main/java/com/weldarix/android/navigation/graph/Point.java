package com.weldarix.android.navigation.graph;

/**
 * A point of a floor. In floor coordinates x and y are the floor map's units; in physical
 * coordinates they are centimetres. In both systems z is the id of the floor.
 */
public class Point {
	public float x;
	public float y;
	public long z;

	public Point() {
	}

	public Point(float x, float y, long z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Point p = (Point) o;
		return Float.compare(p.x, x) == 0 && Float.compare(p.y, y) == 0 && z == p.z;
	}

	@Override
	public int hashCode() {
		return (Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + (int) (z ^ (z >>> 32));
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
