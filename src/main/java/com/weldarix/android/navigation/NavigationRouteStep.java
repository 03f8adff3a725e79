package com.weldarix.android.navigation;

import com.weldarix.android.entity.repo.Path;
import com.weldarix.android.navigation.graph.Point;

import java.util.Arrays;

/**
 * One step of a navigation route, in floor coordinates. pathId is the store path's id, 0 for a
 * segment joining an end point to the paths; millis is the step's length in physical units.
 */
public class NavigationRouteStep {
    public int sequence;
    public long pathId;
    public Path.Type pathType;
    public long millis;
    public Point startPoint;
    public Point endPoint;
    public Point[] points;
    public int turnAngle;

    /**
     * The floor of the step, or 0 for a step between floors.
     */
    public long getFloorId() {
        long floorId = startPoint.z;
        if (endPoint.z != floorId)
            return 0;
        if (points != null)
            for (Point p : points)
                if (p.z != floorId)
                    return 0;
        return floorId;
    }

    @Override
    public String toString() {
        return "NavigationRouteStep [sequence=" + sequence + ", pathId=" + pathId + ", pathType=" + pathType
                + ", millis=" + millis + ", startPoint=" + startPoint + ", endPoint=" + endPoint
                + ", points=" + Arrays.toString(points) + ", turnAngle=" + turnAngle + "]";
    }
}
