/*
 * Checks how a NavigationRoute built from hand-made steps totals their durations and answers
 * lookups by index, by floor and by path id.
 */
package com.weldarix.android.navigation;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import com.weldarix.android.navigation.graph.Point;

public class NavigationRouteTest {

	/**
	 * Builds a step whose start and end are its first and last points, so at least one point must
	 * be given; a step whose points span floors 1 and 2 is expected to be listed under both.
	 */
	private static NavigationRouteStep step(long pathId, long millis, Point... points) {
		NavigationRouteStep step = new NavigationRouteStep();
		step.pathId = pathId;
		step.millis = millis;
		step.points = points;
		step.startPoint = points[0];
		step.endPoint = points[points.length - 1];
		return step;
	}

	@Test
	public void stepQueriesByIndexFloorAndPath() {
		NavigationRoute route = new NavigationRoute();
		// An empty route answers both lookups with null, while a filled route answers an unmatched
		// floor with an empty list.
		assertNull(route.getStepsOfFloor(1));
		assertNull(route.getStepsOfPath(1));

		NavigationRouteStep first = step(10, 5, new Point(0, 0, 1), new Point(5, 0, 1));
		NavigationRouteStep stairs = step(20, 7, new Point(5, 0, 1), new Point(5, 0, 2));
		NavigationRouteStep last = step(10, 3, new Point(5, 0, 2), new Point(5, 3, 2));
		route.addStep(first);
		route.addStep(stairs);
		route.addStep(last);

		// The total is 5 + 7 + 3, so addStep adds each step's millis to the route.
		assertEquals(15, route.millis);
		assertSame(stairs, route.getStep(1));
		assertNull(route.getStep(-1));
		assertNull(route.getStep(3));
		assertEquals(Arrays.asList(first, stairs), route.getStepsOfFloor(1));
		assertEquals(Arrays.asList(stairs, last), route.getStepsOfFloor(2));
		assertTrue(route.getStepsOfFloor(9).isEmpty());
		// Path 10 is used by the first and last steps, and both come back in route order.
		assertEquals(Arrays.asList(first, last), route.getStepsOfPath(10));
	}
}
