/*
 * Holds one computed route between two end points: the route's start and end points, the ordered
 * steps built from the underlying Route, and the total of the steps' millis. computeRoute in
 * NavigationUtils fills it by calling the full constructor and then addStep once per step, and
 * enroute and isPointCloseEnoughToDestination read it back later. Both the step lookups and the
 * running total depend on steps being added only through addStep, in route order.
 */
package com.weldarix.android.navigation;

import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.route.Route;

import java.util.ArrayList;
import java.util.List;

/**
 * A computed navigation route: its end points, its steps and the total time.
 *
 */
public class NavigationRoute {
    public NavigationRouteEndPoint origin;
    public NavigationRouteEndPoint destination;
    public Point startPoint;
    /**
     * Start of the route within the original graph, which is past any connecting segment added to
     * reach the origin; startPoint is the route's first vertex.
     */
    public Point startPointInOriginalGraph;
    public Point endPoint;
    /**
     * End of the route within the original graph; isPointCloseEnoughToDestination measures arrival
     * against this point, not against endPoint.
     */
    public Point endPointInOriginalGraph;
    public List<NavigationRouteStep> steps = new ArrayList<NavigationRouteStep>();
    /**
     * Running total kept by addStep; assigning steps directly leaves it stale.
     */
    public long millis;
    public Route route;

    public NavigationRoute() {
    }

    public NavigationRoute(NavigationRouteEndPoint origin, NavigationRouteEndPoint destination,
                           Point startPoint, Point endPoint,
                           Point startPointInOriginalGraph, Point endPointInOriginalGraph,
                           Route route) {
        this();

        this.origin = origin;
        this.destination = destination;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.startPointInOriginalGraph = startPointInOriginalGraph;
        this.endPointInOriginalGraph = endPointInOriginalGraph;
        this.route = route;
    }

    /**
     * Appends in route order and adds the step's millis to the total, so a route with steps of 4
     * and 6 ends with millis 10.
     */
    public void addStep(NavigationRouteStep step) {
        this.steps.add(step);
        this.millis += step.millis;
    }

    // (int) -> NavigationRouteStep
    public NavigationRouteStep getStep(int sequence) {
        // Indexes by list position, so callers passing a step's sequence rely on sequences being
        // 0, 1, 2... in addition order; any index outside 0..size-1 gives null instead of
        // throwing.
        return sequence < 0 || sequence >= this.steps.size() ? null : this.steps.get(sequence);
    }

    /**
     * Returns null rather than an empty list when the route has no steps; a step is added once
     * even if several of its points lie on the floor, because the break stops the inner scan at
     * the first match on z.
     */
    public List<NavigationRouteStep> getStepsOfFloor(long floorId) {
        if (this.steps == null || this.steps.isEmpty())
            return null;

        List<NavigationRouteStep> res = new ArrayList<NavigationRouteStep>();

        for (NavigationRouteStep s : this.steps) {
            for (Point p : s.points)
                if (p.z == floorId) {
                    res.add(s);
                    break;
                }
        }

        return res;
    }

    // (long) -> [NavigationRouteStep]
    public List<NavigationRouteStep> getStepsOfPath(long pathId) {
        // As with floors, no steps gives null; a pathId of 0 matches the connecting steps that
        // computeRoute creates for end points off the original graph.
        if (this.steps == null || this.steps.isEmpty())
            return null;

        List<NavigationRouteStep> res = new ArrayList<NavigationRouteStep>();

        for (NavigationRouteStep s : this.steps)
            if (s.pathId == pathId)
                res.add(s);

        return res;
    }

    @Override
    public String toString() {
        return "NavigationRoute [origin=" + origin + ", destination="
                + destination + ", startPoint=" + startPoint
                + ", endPoint=" + endPoint + ", steps=" + steps
                + ", millis=" + millis + ", route=" + route + "]";
    }
}
