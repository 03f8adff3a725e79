/*
 * Names a route end by coordinates, space id or marker id; each factory fills one, and equality
 * covers all three.
 */
package com.weldarix.android.navigation;

import com.weldarix.android.navigation.graph.Point;

/**
 * One end of a route: explicit floor coordinates, a space or a marker, in that order of precedence.
 */
public class NavigationRouteEndPoint {
    public Point coordinates;
    public long spaceId;
    public long markerId;

    public NavigationRouteEndPoint() {
    }

    public static NavigationRouteEndPoint bySpaceId(long spaceId) {
        NavigationRouteEndPoint p = new NavigationRouteEndPoint();
        p.spaceId = spaceId;
        return p;
    }

    /**
     * The coordinates are a Point with floorId as z; space and marker ids stay 0.
     */
    public static NavigationRouteEndPoint byCoordinates(int x, int y, long floorId) {
        NavigationRouteEndPoint p = new NavigationRouteEndPoint();
        p.coordinates = new Point(x, y, floorId);
        return p;
    }

    public boolean isValid() {
        // Ids count only when positive, so a new, empty end point is invalid.
        return coordinates != null || spaceId > 0 || markerId > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NavigationRouteEndPoint that = (NavigationRouteEndPoint) o;
        // Coordinates compare by value through Point.equals, x and y by Float.compare; two ends
        // with null coordinates match on ids alone.
        return spaceId == that.spaceId && markerId == that.markerId
                && (coordinates == null ? that.coordinates == null : coordinates.equals(that.coordinates));
    }

    @Override
    public int hashCode() {
        int result = coordinates != null ? coordinates.hashCode() : 0;
        // Folds each long id into an int by XOR of its two halves.
        result = 31 * result + (int) (spaceId ^ (spaceId >>> 32));
        return 31 * result + (int) (markerId ^ (markerId >>> 32));
    }

    @Override
    public String toString() {
        return "NavigationRouteEndPoint [coordinates=" + coordinates + ", spaceId=" + spaceId + ", markerId=" + markerId + "]";
    }
}
