/*
 * Static helpers that turn repository data (beacons, wifis, paths, floors, spaces, markers) into
 * navigation structures and back. For positioning, measured beacon or wifi distances are matched
 * to stored stations and handed to a NavMap, which buildNavMap creates from the navigable paths
 * and the stations of one kind. For routing, computeRoute builds a graph of wayfinding paths,
 * inserts the two end points, asks RouteUtils for the best route and copies its steps into a
 * NavigationRoute; enroute and isPointCloseEnoughToDestination later query that route. The graph
 * and stations always work in physical coordinates while callers get floor coordinates, and each
 * conversion picks the Floor from the point's z.
 */
package com.weldarix.android.navigation;

import com.weldarix.android.entity.repo.Beacon;
import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Space;
import com.weldarix.android.entity.repo.Wifi;
import com.weldarix.android.location.BeaconDistance;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.location.WifiDistance;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.navigation.graph.Edge;
import com.weldarix.android.navigation.graph.Graph;
import com.weldarix.android.navigation.graph.GraphOptions;
import com.weldarix.android.navigation.graph.Path;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.graph.Vertex;
import com.weldarix.android.navigation.location.NavMap;
import com.weldarix.android.navigation.location.NavOptions;
import com.weldarix.android.navigation.location.Position;
import com.weldarix.android.navigation.location.Station;
import com.weldarix.android.navigation.route.Enroute;
import com.weldarix.android.navigation.route.Route;
import com.weldarix.android.navigation.route.RouteOptions;
import com.weldarix.android.navigation.route.RouteUtils;
import com.weldarix.android.navigation.route.Step;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class NavigationUtils {
    // For beacon
    public static List<Point> getFloorPoint(BeaconPosition bPosition, int maxResults,
                                            NavMap navMap, StoreRepo storeRepo,
                                            boolean isForFloor) {
        // Null whenever getPosition finds nothing usable; otherwise each position's point is
        // returned in floor coordinates when isForFloor is set, or in the physical coordinates
        // NavMap uses.
        List<Position> positions = getPosition(bPosition, maxResults, navMap, storeRepo);
        if (positions == null) return null;

        List<Point> point = new ArrayList<Point>();
        for (Position p : positions)
            point.add(isForFloor ? convertToFloorCoordinates(storeRepo, p.location.p) : p.location.p);

        return point;
    }

    // (BeaconPosition MaxFindStations NavigationMap StoreRepo) -> [Position]
    public static List<Position> getPosition(BeaconPosition bPosition, int maxResults,
                                             NavMap navMap, StoreRepo storeRepo) {
        // Keeps only readings whose beacon is stored, has a nonzero floor and is navigation
        // enabled, building parallel id and distance lists in reading order. The floor passed to
        // NavMap is that of the nearest kept beacon, and the strict comparison keeps the first on
        // ties: distances 5 on floor 2, 3 on floor 1 and 3 on floor 2 select floor 1. Starting the
        // minimum at Integer.MAX_VALUE lets the first kept reading always set it.
        if (bPosition.isUnknown())
            return null;

        BeaconDistance[] ps = bPosition.getDistances();
        List<Long> sRefs = new ArrayList<Long>();
        List<Long> dis = new ArrayList<Long>();
        long sFloorId = 0;
        int sMDis = Integer.MAX_VALUE;

        for (int i = 0; i < ps.length; i++) {
            BeaconDistance d = ps[i];
            BeaconProximityId id = d.proximityId;
            Beacon b = storeRepo.getBeacon(id);
            if (b != null && b.floorId != 0 && b.isNavigateEnabled()) {
                sRefs.add(b.id);
                dis.add((long) d.distance);
                if (d.distance < sMDis) {
                    sMDis = d.distance;
                    sFloorId = b.floorId;
                }
            }
        }

        if (sRefs.isEmpty())
            return null;

        long[] stationRefs = GeneralUtils.toLongArray(sRefs);
        long[] distances = GeneralUtils.toLongArray(dis);

        return navMap.getPositions(stationRefs, distances, sFloorId, maxResults);
    }

    // For wifi
    public static List<Point> getFloorPoint(WifiPosition wPosition, int maxResults,
                                            NavMap navMap, StoreRepo storeRepo,
                                            boolean isForFloor) {
        // Same as the beacon variant: null when no position resolves, otherwise points converted
        // to floor coordinates only when isForFloor is set.
        List<Position> positions = getPosition(wPosition, maxResults, navMap, storeRepo);
        if (positions == null) return null;

        List<Point> point = new ArrayList<Point>();
        for (Position p : positions)
            point.add(isForFloor ? convertToFloorCoordinates(storeRepo, p.location.p) : p.location.p);
        return point;
    }

    /**
     * Accepts only a 12-character BSSID with no separators, reads characters 9 and 10 as one hex
     * byte and subtracts one with wraparound, written back as two lower-case digits. For
     * "aabbccddeeff" the pair "ef" becomes "ee", giving "aabbccddeeef"; a pair "00" becomes "ff".
     * Non-hex characters in that pair make parseInt throw NumberFormatException.
     */
    public static String guessTheFirstEthenetBSSID(String bssid) {
        if (bssid == null || bssid.length() != 12)
            return null;

        // Get 2 hex numbers as an int
        int lastSecondAndThirdHex = Integer.parseInt(bssid.substring(9, 11), 16);
        String newLastSecondAndThirdHexString = String.format("%02x", (lastSecondAndThirdHex - 1) & 0xff);
        return bssid.substring(0, 9) + newLastSecondAndThirdHexString + bssid.substring(11);
    }

    // (WifiPosition MaxFindStations NavigationMap StoreRepo) -> [Position]
    public static List<Position> getPosition(WifiPosition wPosition, int maxResults,
                                             NavMap navMap, StoreRepo storeRepo) {
        // Mirrors the beacon lookup, keyed by BSSID. When the exact BSSID is not stored, the
        // guessed BSSID is tried once, so a reading can be matched to a wifi stored under the
        // adjusted address; the nearest kept reading again picks the floor.
        if (wPosition.isUnknown())
            return null;

        WifiDistance[] ps = wPosition.getDistances();
        List<Long> sRefs = new ArrayList<Long>();
        List<Long> dis = new ArrayList<Long>();
        long sFloorId = 0;
        int sMDis = Integer.MAX_VALUE;

        for (int i = 0; i < ps.length; i++) {
            WifiDistance d = ps[i];
            String bssid = d.bssid;
            Wifi w = storeRepo.getWifi(bssid);
            // Try the guessed bssid of ethernet
            if (w == null) {
                String guessBssid = guessTheFirstEthenetBSSID(bssid);
                if (guessBssid != null)
                    w = storeRepo.getWifi(guessBssid);
            }
            if (w != null && w.floorId != 0 && w.isNavigateEnabled()) {
                sRefs.add(w.id);
                dis.add((long) d.distance);
                if (d.distance < sMDis) {
                    sMDis = d.distance;
                    sFloorId = w.floorId;
                }
            }
        }

        if (sRefs.isEmpty())
            return null;

        long[] stationRefs = GeneralUtils.toLongArray(sRefs);
        long[] distances = GeneralUtils.toLongArray(dis);

        return navMap.getPositions(stationRefs, distances, sFloorId, maxResults);
    }

    // (StoreRepo NavigationOptions) -> NavigationMap
    public static NavMap buildNavMap(StoreRepo storeRepo, boolean forBeacon,
                                     GraphOptions graphOptions, NavOptions navOptions) {
        // Null when the repository is null or has no paths. The graph is built with forNavigate
        // set, so navigation-disabled paths are excluded. Only beacons or only wifis become
        // stations, depending on forBeacon, and each station keeps the entity id so the
        // stationRefs sent by getPosition match it.
        if (storeRepo == null || storeRepo.paths == null || storeRepo.paths.isEmpty())
            return null;

        Graph g = buildGraph(storeRepo, true, graphOptions);

        // Stations
        List<Station> ss = new ArrayList<Station>();

        if (forBeacon) {
            if (storeRepo.beacons != null && !storeRepo.beacons.isEmpty()) {
                for (Beacon b : storeRepo.beacons) {
                    if (b.floorId != 0 && b.isNavigateEnabled()) {
                        Point p = new Point(b.floorX, b.floorY, b.floorId);
                        // Stored positions are floor coordinates; converting them puts stations in
                        // the same physical space as the graph.
                        p = convertToPhysicalCoordinates(storeRepo, p);
                        ss.add(new Station(b.id, p));
                    }
                }
            }
        } else {
            if (storeRepo.wifis != null && !storeRepo.wifis.isEmpty()) {
                for (Wifi w : storeRepo.wifis) {
                    if (w.floorId != 0 && w.isNavigateEnabled()) {
                        Point p = new Point(w.floorX, w.floorY, w.floorId);
                        p = convertToPhysicalCoordinates(storeRepo, p);
                        ss.add(new Station(w.id, p));
                    }
                }
            }
        }

        return new NavMap(g, ss.toArray(new Station[0]), navOptions);
    }

    // (StoreRepo Boolean GraphOptions) -> Graph
    public static Graph buildGraph(StoreRepo storeRepo, boolean forNavigate, GraphOptions graphOptions) {
        // The forNavigate flag selects which path flag filters: navigation enabled for positioning
        // maps, wayfinding enabled for routes. Paths with no points are skipped, and if every path
        // is skipped a graph with an empty path array is still returned, which computeRoute then
        // checks with isValid.
        if (storeRepo.paths == null || storeRepo.paths.isEmpty())
            return null;

        List<Path> ps = new ArrayList<Path>();
        for (int i = 0; i < storeRepo.paths.size(); i++) {
            com.weldarix.android.entity.repo.Path sp = storeRepo.paths.get(i);
            if (sp.points == null || sp.points.length == 0)
                continue;

            // For navigate disabled path
            if (forNavigate && !sp.isNavigateEnabled())
                continue;

            // For waypoint disabled path
            if (!forNavigate && !sp.isWayFindingEnabled())
                continue;

            Point[] points = new Point[sp.points.length];
            for (int j = 0; j < sp.points.length; j++) {
                Point p = sp.points[j];
                points[j] = convertToPhysicalCoordinates(storeRepo, p);
            }

            // The repository id becomes the graph path's ref; paths the graph adds itself carry
            // ref 0, which computeRoute relies on.
            Path path = new Path(sp.id, points, sp.oneWay, sp.type.isAccessible());
            ps.add(path);
        }
        return new Graph(ps.toArray(new Path[0]), graphOptions);
    }

    // convert the physical coordinates to the real floor coordinates
    public static Point convertToFloorCoordinates(StoreRepo storeRepo, Point point) {
        // A point whose z matches no stored floor comes back unchanged.
        Floor floor = storeRepo.getFloorById(point.z);
        return (floor == null) ? point : floor.getFloorCoordinates(point);
    }

    // convert the real floor coordinates to the physical coordinates
    public static Point convertToPhysicalCoordinates(StoreRepo storeRepo, Point point) {
        // As with the reverse conversion, an unknown floor leaves the point untouched.
        Floor floor = storeRepo.getFloorById(point.z);
        return (floor == null) ? point : floor.getPhysicalCoordinates(point);
    }

    // The point without scale
    public static long getPhysicalDistance(StoreRepo storeRepo, Point p1, Point p2) {
        // Points on different floors give -1, which callers read as not close; coordinates are
        // truncated to int before the floor measures them, so 2.9 counts as 2.
        if (p1.z != p2.z)
            return -1;

        Floor floor = storeRepo.getFloorById(p1.z);
        return floor.getPhysicalDistance((int) p1.x, (int) p1.y, (int) p2.x, (int) p2.y);
    }

    /**
     * Explicit coordinates win, then a space when spaceId is positive, then a marker when markerId
     * is positive; a space or marker that cannot be found gives null. Results stay in floor
     * coordinates only when isForFloor is set.
     */
    public static Point getRouteEndPointCoordinates(NavigationRouteEndPoint endPoint, StoreRepo storeRepo, boolean isForFloor) {
        Point op = endPoint.coordinates;
        if (op == null) {
            if (endPoint.spaceId > 0) {
                Space space = storeRepo.getSpaceById(endPoint.spaceId);
                if (space == null)
                    return null;
                op = new Point(space.floorX, space.floorY, space.floorId);
            } else if (endPoint.markerId > 0){
                NavigationMarker marker = NavigationMarkerManager.sharedInstance().getMarker(endPoint.markerId);
                if (marker == null) {
                    return null;
                }
                op = new Point(marker.floorX, marker.floorY, marker.floorId);
            }
        }

        // Navigator only accepts the physical coordinates
        if (!isForFloor)
            op = convertToPhysicalCoordinates(storeRepo, op);
        return op;
    }

    // (RoutePoint RoutePoint RouteOptions GraphOptions StoreRepo) -> Route
    public static NavigationRoute computeRoute(NavigationRouteEndPoint origin, NavigationRouteEndPoint destination,
                                               RouteOptions routeOptions, GraphOptions graphOptions, StoreRepo storeRepo) {
        // Tracker
        if (Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
            // The call is tracked before any validation, so rejected requests are recorded too.
            String value = "(origin:" + origin + ")" + "(destination:" + destination + ")" + "(options:" + routeOptions + ")";
            Tracker.trackEvent("NAVIGATE", "ROUTE", value, 0);
        }

        if (routeOptions == null || storeRepo == null || origin == null || !origin.isValid() || destination == null || !destination.isValid())
            return null;
        // Identical end points yield no route instead of an empty one.
        if (origin.equals(destination))
            return null;

        // Built for wayfinding, not navigation, so the path set can differ from the one inside the
        // positioning NavMap.
        Graph graph = buildGraph(storeRepo, false, graphOptions);
        if (graph == null || !graph.isValid())
            return null;

        Point op = getRouteEndPointCoordinates(origin, storeRepo, false);
        Point dp = getRouteEndPointCoordinates(destination, storeRepo, false);
        if (op == null || dp == null)
            return null;

        // Inserting a point off the original graph adds a path, so an unchanged path count means the point lies on it
        int pathNum = graph.paths.length;
        Vertex ov = graph.insert(op);
        boolean ovInOriginalGraph = graph.paths.length == pathNum;
        pathNum = graph.paths.length;
        Vertex dv = graph.insert(dp);
        boolean dvInOriginalGraph = graph.paths.length == pathNum;

        // Two end points that land on the same vertex give no route.
        if (ov == null || dv == null || ov == dv)
            return null;

        Route r = RouteUtils.computeBestRoute(graph, ov, dv, routeOptions);
        if ((r == null) || (!r.isValid()))
            return null;

        Vertex v = graph.getVertex(r.startVertexId);
        Vertex v1 = graph.getVertex(r.endVertexId);

        // End points of the route within the original graph, skipping the added connecting steps
        Vertex startingPoint = v, endingPoint = v1;
        // An origin inserted off the graph makes the first step the added connecting segment, so
        // the route enters the original graph at that step's end vertex; likewise the last step's
        // start vertex for the destination. For steps [connector, hallway, connector] these are
        // the end of step 0 and the start of step 2.
        if (!ovInOriginalGraph) {
            startingPoint = graph.getVertex(r.steps[0].endVertexId);
        }
        if (!dvInOriginalGraph) {
            endingPoint = graph.getVertex(r.steps[r.steps.length - 1].startVertexId);
        }

        NavigationRoute navRoute = new NavigationRoute(origin, destination,
                convertToFloorCoordinates(storeRepo, v.p),
                convertToFloorCoordinates(storeRepo, v1.p),
                convertToFloorCoordinates(storeRepo, startingPoint.p),
                convertToFloorCoordinates(storeRepo, endingPoint.p),
                r);
        for (Step s : r.steps) {
            NavigationRouteStep rs = new NavigationRouteStep();
            Path p = graph.getPath(s.pathId);

            rs.sequence = s.sequence;
            rs.pathId = p.ref;
            // Ref 0 marks a path created by the graph itself, which has no repository entry, so it
            // is typed Hallway; any other ref is looked up among the stored paths.
            rs.pathType = rs.pathId == 0 ? com.weldarix.android.entity.repo.Path.Type.Hallway : storeRepo.getPathById(rs.pathId).type;
            rs.millis = s.distance;

            v = graph.getVertex(s.startVertexId);
            rs.startPoint = convertToFloorCoordinates(storeRepo, v.p);

            v1 = graph.getVertex(s.endVertexId);
            rs.endPoint = convertToFloorCoordinates(storeRepo, v1.p);

            // One point per edge, taken at the vertex where travel along that edge begins (s when
            // forward, e otherwise), plus the step's end point last, so a step of 2 edges yields 3
            // points.
            rs.points = new Point[s.edgeIds.length + 1];
            int idx = 0;

            for (int eid : s.edgeIds) {
                Edge e = graph.getEdge(eid);
                rs.points[idx++] = convertToFloorCoordinates(storeRepo, graph.getVertex(s.forward ? e.s : e.e).p);
            }

            rs.points[s.edgeIds.length] = rs.endPoint;
            rs.turnAngle = s.turnAngle;

            navRoute.addStep(rs);
        }

        return navRoute;
    }

    // (Point NavigationRoute StoreRepo NavOptions) -> Boolean
    public static boolean isPointCloseEnoughToDestination(Point p, NavigationRoute route, StoreRepo storeRepo, NavOptions options) {
        // True only when p is on the destination's floor and within options.accuracy of it: with
        // accuracy 3, a distance of 3 is close and 4 is not, and a different floor gives -1 and
        // false.
        Point dp = route.endPointInOriginalGraph;
        long d = NavigationUtils.getPhysicalDistance(storeRepo, p, dp);
        return (d >= 0) && (d <= options.accuracy);
    }

    // (Point NavigationRoute StoreRepo) -> NavigationEnroute
    public static NavigationEnroute enroute(Point p, NavigationRoute route, StoreRepo storeRepo) {
        // The route's graph is physical, so the point is converted before asking the Route where
        // it lies; null means the point could not be placed on the route.
        p = NavigationUtils.convertToPhysicalCoordinates(storeRepo, p);
        Enroute e = route.route.getEnroute(p);
        if (e == null) return null;

        // The Route's step sequence is used as an index into the NavigationRoute's steps.
        NavigationRouteStep s = route.getStep(e.currentStep.sequence);
        Edge e0 = route.route.graph.getEdge(e.currentEdgeId);
        // The current edge's vertices are ordered by the step's direction, so sp is where travel
        // along the edge begins and ep where it ends, both returned in floor coordinates.
        Vertex v0 = route.route.graph.getVertex(e.currentStep.forward ? e0.s : e0.e);
        Vertex v1 = route.route.graph.getVertex(e.currentStep.forward ? e0.e : e0.s);

        Point sp = NavigationUtils.convertToFloorCoordinates(storeRepo, v0.p);
        Point ep = NavigationUtils.convertToFloorCoordinates(storeRepo, v1.p);

        return new NavigationEnroute(s, sp, ep, e.distanceToNextStep);
    }
}
