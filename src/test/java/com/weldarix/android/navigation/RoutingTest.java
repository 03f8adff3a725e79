/*
 * Loads a two-floor store from a JSON fixture and checks route computation, accessible routing, a
 * one-way lane, en-route lookup, arrival checks and beacon-based position estimates against it.
 * Each test reads a fresh StoreRepo in loadRepo, so a change such as disabling a path stays within
 * that test. The route helper wraps NavigationUtils.computeRoute with default graph options, and
 * only the accessible flag varies between calls.
 */
package com.weldarix.android.navigation;

import static org.junit.Assert.*;

import com.weldarix.android.entity.repo.Path;
import com.weldarix.android.location.BeaconDistance;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.navigation.graph.GraphOptions;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.location.NavMap;
import com.weldarix.android.navigation.location.NavOptions;
import com.weldarix.android.navigation.route.RouteOptions;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.utils.JacksonUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules routing and positioning rest on, on the stand-in server's store (two floors joined by
 * stairs and an elevator, a one-way checkout lane).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

	/**
	 * Proximity UUID shared by the beacons below; major 100 with minors 1, 2 and 9 are combined
	 * with it.
	 */
	static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
	StoreRepo repo;

	@Before
	public void loadRepo() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root; the file holds an array and only its first store is used.
		String json = new String(Files.readAllBytes(new File("stubs/sdk-server/data/store-repo.json").toPath()), "UTF-8");
		repo = JacksonUtils.deserialize(json, StoreRepo[].class)[0];
	}

	NavigationRoute route(NavigationRouteEndPoint from, NavigationRouteEndPoint to, boolean accessible) {
		return NavigationUtils.computeRoute(from, to, new RouteOptions(accessible), new GraphOptions(), repo);
	}

	static NavigationRouteEndPoint space(long id) {
		return NavigationRouteEndPoint.bySpaceId(id);
	}

	@Test
	public void noRouteForEqualInvalidOrUnreachableEnds() {
		// Identical start and end give null, as do an end point with neither id nor coordinates
		// and an unknown space id.
		assertNull(route(space(301), space(301), false));
		assertNull(route(new NavigationRouteEndPoint(), space(301), false));
		assertNull(route(space(999), space(301), false));
		// a floor without paths
		assertNull(route(NavigationRouteEndPoint.byCoordinates(10, 10, 99), space(301), false));
		// a point on the graph is its own vertex: no connecting step
		NavigationRoute r = route(NavigationRouteEndPoint.byCoordinates(150, 300, 11), space(302), false);
		// The start at (150, 300) on floor 11 already lies on path 101, so the route is that
		// single step.
		assertEquals(1, r.steps.size());
		assertEquals(101, r.steps.get(0).pathId);

		// a marker the host app knows, then one it does not
		NavigationMarker marker = new NavigationMarker();
		marker.floorId = 12;
		marker.floorX = 700;
		marker.floorY = 320;
		// The delegate resolves id 5 to the marker and any other id to null, so the route ends
		// exactly at the marker's floor point.
		NavigationMarkerManager.sharedInstance().delegate = id -> id == 5 ? marker : null;
		NavigationRouteEndPoint byMarker = new NavigationRouteEndPoint();
		byMarker.markerId = 5;
		assertEquals(new Point(700, 320, 12), route(space(306), byMarker, false).endPoint);
		byMarker.markerId = 6;
		// An unresolved marker leaves no valid end point, and no route is computed.
		assertNull(route(space(306), byMarker, false));
	}

	@Test
	public void accessibleRouteTakesTheElevatorInstead() {
		NavigationRoute stairs = route(space(301), space(306), false);
		NavigationRoute lift = route(space(301), space(306), true);
		// Step index 2 is the floor change in both routes: stairs without accessibility and the
		// elevator with it, and the elevator route is expected to take longer.
		assertEquals(Path.Type.Stairs, stairs.steps.get(2).pathType);
		assertEquals(Path.Type.Elevator, lift.steps.get(2).pathType);
		assertTrue(lift.millis > stairs.millis);
		for (NavigationRouteStep s : lift.steps)
			assertTrue(s.pathType.isAccessible());
		// without the elevator, no accessible way up
		repo.getPathById(104).wayFindingEnabled = false;
		assertNull(route(space(301), space(306), true));
	}

	@Test
	public void oneWayLaneIsWalkedForwardOnly() {
		// in: along the hall, then up the lane's first leg
		NavigationRoute in = route(space(301), space(303), false);
		// The inbound route ends on lane 105, walked from (300, 300) up to (300, 150) and across
		// to (400, 150).
		NavigationRouteStep lane = in.steps.get(in.steps.size() - 1);
		assertEquals(105, lane.pathId);
		assertArrayEquals(new Point[]{new Point(300, 300, 11), new Point(300, 150, 11), new Point(400, 150, 11)}, lane.points);
		// out: on round the lane, not back the way in
		NavigationRoute out = route(space(303), space(301), false);
		// Leaving space 303, the route carries on forward along 105 to (500, 300), then joins hall
		// path 101 with a 90-degree turn.
		assertEquals(105, out.steps.get(0).pathId);
		assertArrayEquals(new Point[]{new Point(400, 150, 11), new Point(500, 150, 11), new Point(500, 300, 11)}, out.steps.get(0).points);
		assertEquals(101, out.steps.get(1).pathId);
		assertEquals(90, out.steps.get(1).turnAngle);
	}

	@Test
	public void enrouteAndArrival() {
		NavigationRoute r = route(space(301), space(306), false);
		// The position (150, 310) lies 10 units off the hall and is matched to step 1, whose
		// segment runs from (100, 300) to (200, 300); distanceToNextStep is expected to be 250.
		NavigationEnroute e = NavigationUtils.enroute(new Point(150, 310, 11), r, repo);
		assertSame(r.steps.get(1), e.step);
		assertEquals(new Point(100, 300, 11), e.startPoint);
		assertEquals(new Point(200, 300, 11), e.endPoint);
		assertEquals(250, e.distanceToNextStep);
		// The same x and y on floor 12 select the step with sequence 3, so the floor decides the
		// match; a floor the route never visits gives null.
		assertEquals(3, NavigationUtils.enroute(new Point(150, 300, 12), r, repo).step.sequence);
		assertNull(NavigationUtils.enroute(new Point(150, 300, 77), r, repo));

		NavOptions options = new NavOptions();
		// With accuracy 200, (300, 350) on floor 12 passes and (300, 400) fails, while (300, 320)
		// on floor 11 fails despite being near in x and y, so the floor must match too.
		options.accuracy = 200;
		assertTrue(NavigationUtils.isPointCloseEnoughToDestination(new Point(300, 350, 12), r, repo, options));
		assertFalse(NavigationUtils.isPointCloseEnoughToDestination(new Point(300, 400, 12), r, repo, options));
		assertFalse(NavigationUtils.isPointCloseEnoughToDestination(new Point(300, 320, 11), r, repo, options));
	}

	@Test
	public void navMapEstimatesOnThePathsFromUsableStations() {
		NavMap map = NavigationUtils.buildNavMap(repo, true, new GraphOptions(), new NavOptions());
		// beacons 1 and 2 of the ground floor, 250 and 2250 cm away: at the foot of the stairs
		BeaconPosition heard = new BeaconPosition(new BeaconDistance[]{
				new BeaconDistance(new BeaconProximityId(UUID, 100, 1), 250),
				new BeaconDistance(new BeaconProximityId(UUID, 100, 2), 2250)});
		// Asked for 3, the call returns 3 points, with the best estimate first at (200, 300) on
		// floor 11.
		List<Point> pts = NavigationUtils.getFloorPoint(heard, 3, map, repo, true);
		assertEquals(3, pts.size());
		assertEquals(new Point(200, 300, 11), pts.get(0));

		// unknown beacons, or stations on another floor than asked, give nothing
		assertNull(NavigationUtils.getFloorPoint(new BeaconPosition(new BeaconDistance[]{
				new BeaconDistance(new BeaconProximityId(UUID, 100, 9), 100)}), 1, map, repo, true));
		// getPositions answers null as well, so callers must check for null rather than emptiness.
		assertNull(map.getPositions(new long[]{203}, new long[]{100}, 11, 1));
	}
}
