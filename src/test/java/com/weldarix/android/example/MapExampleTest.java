package com.weldarix.android.example;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.weldarix.android.R;
import com.weldarix.android.activity.navigate.MapFragment;
import com.weldarix.android.activity.navigate.MapFragment.Mode;
import com.weldarix.android.navigation.NavigationManager;
import com.weldarix.android.navigation.NavigationMarker;
import com.weldarix.android.navigation.NavigationRoute;
import com.weldarix.android.navigation.NavigationRouteEndPoint;
import com.weldarix.android.navigation.route.RouteOptions;
import com.weldarix.android.ui.nav.NavigationDrawableController;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The SDK example's map activity on the stand-in server's store. What the map draws is
 * read from Robolectric's legacy canvas, which records each drawing call (MapStart writes pictures).
 */
public class MapExampleTest extends MapCase {

	ShadowCanvas drawn;

	@Test
	public void showsTheStoreMapInEachMode() throws Exception {
		// NORMAL: an app link names the store, the floor and a space, which is set apart
		open(MapFragment.buildBundleGoToFloor(11), "weldarix://map?storeName=Downtown%20Store&floorName=upper%20floor&spaceName=Women");
		assertEquals("Upper floor", text(R.id.nl_map_floor));
		assertEquals("Women · DEPARTMENT", text(R.id.nl_map_details));
		draw();
		assertEquals(List.of(300L), icons("nl_map_space_selected"));
		assertEquals(List.of(700L), icons("nl_map_space_normal"));
		assertTrue(texts().containsAll(List.of("Women", "Washroom")));

		// NAVIGATE: from the entrance to the upper floor's department, by the stairs
		open(route(301, Mode.NAVIGATE), null);
		assertEquals("Ground floor", text(R.id.nl_map_floor));
		assertEquals(0, pathView().getStep());
		draw();
		assertEquals(List.of("100,320", "100,300"), lines());
		assertTrue(texts().contains("To Upper floor"));
		// a tap on the stairs' bubble, 18 dp (36 px) above them on the floor (800 x 400) fitted to the map,
		// shows the step after the change, on the upper floor
		float scale = drawable().getCurrentScaleLevel();
		tap((200 - 400) * scale, (300 - 200) * scale - 36);
		assertEquals("Upper floor", text(R.id.nl_map_floor));
		assertEquals(3, pathView().getStep());
		draw();
		assertEquals(List.of("210,320", "300,320"), lines());
		assertTrue(texts().contains("From Ground floor"));
		// where the ground floor's bubble was, the upper floor has none
		assertEquals(-1, pathView().getChangeFloorClickStep(200, 300 - 36 / scale));
		// a new route on the ground floor alone keeps no bubble of the old one
		drawable().initRoute(NavigationRouteEndPoint.bySpaceId(301), NavigationRouteEndPoint.bySpaceId(302), new RouteOptions(false));
		draw();
		assertFalse(texts().contains("To Upper floor"));

		// FOLLOW: a beacon scan places the user by the entrance
		open(mode(MapFragment.buildBundleGoToFloor(12), Mode.FOLLOW), null);
		locate();
		assertEquals(Mode.FOLLOW, drawable().getNavigationMode());
		assertEquals("Ground floor", text(R.id.nl_map_floor));
		draw();
		// the user's blue dot, at the map's centre: a tap there selects the entrance beside it
		assertEquals(me(), circle(0xFF1E88E5));
		tap(0, 0);
		assertEquals("Entrance · ENTRANCE", text(R.id.nl_map_details));

		// NAVIGATE_FOLLOW: the route starts where the user is
		open(route(-1, Mode.NAVIGATE_FOLLOW), null);
		locate();
		await(() -> !pathView().isEmpty());
		assertEquals(Mode.NAVIGATE_FOLLOW, drawable().getNavigationMode());
		draw();
		assertEquals(me(), lines().get(0));
	}

	@Test
	public void appLinksAreReadOnceAndFilterTheSpaces() throws Exception {
		open(new Bundle(), "weldarix://map?storeRef=MTL-01&extId=wc-2&floorNumber=1");
		assertNull(activity.getIntent().getData());
		assertEquals("Upper floor", text(R.id.nl_map_floor));
		assertEquals("Washroom · WASHROOM", text(R.id.nl_map_details));
		// only the space of the external id is drawn
		draw();
		assertEquals(List.of(700L), icons("nl_map_space_selected"));
		assertEquals(List.of(), icons("nl_map_space_normal"));

		open(new Bundle(), "weldarix://map?markerFloorId=12&markerName=Meet%20here&markerFloorX=400&markerFloorY=100&category=washroom");
		draw();
		assertEquals(List.of(400L), icons("nl_ic_pin"));
		assertTrue(texts().contains("Meet here"));
		assertEquals(List.of(700L), icons("nl_map_space_normal"));
		assertEquals(View.GONE, activity.findViewById(R.id.nl_map_details).getVisibility());
	}

	@Test
	public void appLinkMarkerShowsOnItsFloorOnly() throws Exception {
		open(new Bundle(), "weldarix://map?markerFloorId=12&markerName=Meet%20here&markerFloorX=400&markerFloorY=100");
		draw();
		assertEquals(List.of(400L), icons("nl_ic_pin"));
		// the entrance is on the ground floor
		drawable().selectSpace(301, null);
		assertEquals("Ground floor", text(R.id.nl_map_floor));
		draw();
		assertEquals(List.of(), icons("nl_ic_pin"));
	}

	@Test
	public void unknownFloorsAndMissingPositionsFallBack() throws Exception {
		loadStore(501).store.defaultFloorId = 12;

		// an unknown floor or floor number: the first floor
		open(MapFragment.buildBundleGoToFloor(99), null);
		assertEquals("Ground floor", text(R.id.nl_map_floor));
		open(new Bundle(), "weldarix://map?floorNumber=x");
		assertEquals("Ground floor", text(R.id.nl_map_floor));

		// no position: NORMAL on the default floor
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		for (Mode mode : new Mode[]{Mode.FOLLOW, Mode.NAVIGATE_FOLLOW}) {
			open(route(-1, mode), null);
			await(() -> drawable() != null);
			assertEquals(Mode.NORMAL, drawable().getNavigationMode());
			assertEquals("Upper floor", text(R.id.nl_map_floor));
			assertNull(activity.getMap().getCurrentUserLocationAsMarker());
		}
	}

	@Test
	public void pausingStopsNavigationAndKeepsTheMap() throws Exception {
		// a link that names the store by its ref, which is downloaded first
		open(new Bundle(), "weldarix://map?storeRef=MTL-01&floorId=12");
		MapFragment map = activity.getMap();
		assertNull(map.getCurrentUserLocationAsMarker());
		map.jumpToUserLocation();
		locate();
		NavigationMarker me = map.getCurrentUserLocationAsMarker();
		assertEquals(501, me.storeId);
		assertEquals(11, me.floorId);
		assertEquals("current location", me.name);

		// the one-time read ends after its timeout; the map's listeners leave on pause
		controller.pause();
		idle(11000);
		assertFalse(NavigationManager.sharedInstance().isNavigating());
		NavigationDrawableController drawable = drawable();
		controller.resume();
		assertTrue(NavigationManager.sharedInstance().isNavigating());
		assertSame(drawable, drawable());

		// a route is handed to the navigation manager while the map is resumed
		open(route(301, Mode.NAVIGATE), null);
		NavigationRoute route = NavigationManager.sharedInstance().getCurrentRoute();
		assertNotNull(route);
		controller.pause();
		assertNull(NavigationManager.sharedInstance().getCurrentRoute());
		controller.resume();
		assertSame(route, NavigationManager.sharedInstance().getCurrentRoute());
		// clearRoute leaves the drawn route; the map is not rebuilt without an origin
		activity.getMap().clearRoute();
		activity.getMap().refresh(false);
		assertSame(route, NavigationManager.sharedInstance().getCurrentRoute());
		assertFalse(pathView().isEmpty());
	}

	/** Where the map has the user. */
	String me() {
		NavigationMarker me = activity.getMap().getCurrentUserLocationAsMarker();
		return me.floorX + "," + me.floorY;
	}

	/** Draws the screen on Robolectric's legacy canvas, which records each drawing call. */
	void draw() {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		decor.draw(canvas);
		drawn = shadowOf(canvas);
	}

	/** The floor x of each drawn copy of the drawable, at its centre. */
	List<Long> icons(String drawable) {
		Matcher m = Pattern.compile(drawable + " at \\(([-.\\d]+),[^)]+\\) with height=[-.\\d]+ and width=([-.\\d]+)").matcher(drawn.getDescription());
		List<Long> xs = new ArrayList<>();
		while (m.find())
			xs.add(Math.round(Double.parseDouble(m.group(1)) + Double.parseDouble(m.group(2)) / 2));
		return xs;
	}

	List<String> texts() {
		return IntStream.range(0, drawn.getTextHistoryCount()).mapToObj(i -> drawn.getDrawnTextEvent(i).text).toList();
	}

	/** Where the route's lines on the shown floor start. */
	List<String> lines() {
		return IntStream.range(0, drawn.getLinePaintHistoryCount()).mapToObj(drawn::getDrawnLine)
				.map(l -> Math.round(l.startX) + "," + Math.round(l.startY)).toList();
	}

	/** Where the first circle of the colour is drawn. */
	String circle(int color) {
		return IntStream.range(0, drawn.getCirclePaintHistoryCount()).mapToObj(drawn::getDrawnCircle).filter(c -> c.paint.getColor() == color)
				.map(c -> Math.round(c.centerX) + "," + Math.round(c.centerY)).findFirst().orElse(null);
	}

	/** Taps the map dx, dy pixels from its centre. */
	void tap(float dx, float dy) {
		View map = (View) pathView().getParent();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() / 2f + dx, map.getHeight() / 2f + dy, 0));
	}
}
