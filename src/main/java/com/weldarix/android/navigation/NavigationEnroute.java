package com.weldarix.android.navigation;

import com.weldarix.android.navigation.graph.Point;

/**
 * Where a user is along a navigation route: the current step, the start and end of the segment
 * being walked (floor coordinates) and the distance left to the next step.
 */
public class NavigationEnroute {
    public NavigationRouteStep step;
    public Point startPoint;
    public Point endPoint;
    public long distanceToNextStep;

    public NavigationEnroute(NavigationRouteStep step, Point startPoint, Point endPoint, long distanceToNextStep) {
        this.step = step;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.distanceToNextStep = distanceToNextStep;
    }

    @Override
    public String toString() {
        return "NavigationEnroute [step=" + step + ", startPoint=" + startPoint + ", endPoint=" + endPoint
                + ", distanceToNextStep=" + distanceToNextStep + "]";
    }
}
