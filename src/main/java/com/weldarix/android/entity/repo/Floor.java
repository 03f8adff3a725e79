package com.weldarix.android.entity.repo;

import com.weldarix.android.navigation.graph.Point;

/**
 * A floor of a store. Floor coordinates are the floor map's units, from its top left corner;
 * physical coordinates are centimetres, the floor map's point (originX, originY) being at 0,0 and
 * one map unit being scale centimetres. In both systems z is the floor id.
 */
public class Floor {
	public long id;
	public long storeId;
	public String name;
	public int number;
	public int width;
	public int height;
	public float scale = 1f;
	public float originX;
	public float originY;

	public Floor() {
	}

	public Point getPhysicalCoordinates(Point p) {
		return new Point((p.x - originX) * scale, (p.y - originY) * scale, id);
	}

	public Point getFloorCoordinates(Point p) {
		return new Point(p.x / scale + originX, p.y / scale + originY, id);
	}

	/**
	 * The physical distance between two points given in floor coordinates.
	 */
	public long getPhysicalDistance(int x1, int y1, int x2, int y2) {
		return Math.round(Math.hypot(x2 - x1, y2 - y1) * scale);
	}

	@Override
	public String toString() {
		return "Floor [id=" + id + ", storeId=" + storeId + ", name=" + name + ", number=" + number + "]";
	}
}
