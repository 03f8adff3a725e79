package com.weldarix.android.example;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weldarix.android.R;
import com.weldarix.android.activity.navigate.MapFragment;
import com.weldarix.android.activity.navigate.MapFragment.Mode;
import com.weldarix.android.client.SdkServerCase;
import com.weldarix.android.navigation.NavigationManager;
import com.weldarix.android.navigation.NavigationMarker;
import com.weldarix.android.navigation.NavigationRoute;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepoDownloadToken;
import com.weldarix.android.ui.nav.NavigationDrawableController;
import com.weldarix.android.ui.nav.view.PathView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job S17: the SDK example's map activity on the stand-in server's store (default store 501). Run
 * alone (README) it writes map-MODE.png into the build directory and prints the screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapExampleTest extends SdkServerCase {

	static final int ICON_NORMAL = 0xFF43A047, ICON_SELECTED = 0xFFF4511E, PIN = 0xFF8E24AA, USER = 0xFF1E88E5;
	ActivityController<ExampleMapActivity> controller;
	ExampleMapActivity activity;

	@Before
	public void defaultStore() {
		Settings.sharedInstance().storeSettings.defaultStoreId = 501;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void resetDefaultStore() {
		close();
		Settings.sharedInstance().storeSettings.defaultStoreId = 0;
	}

	void close() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	@Test
	public void showsTheStoreMapInEachMode() throws Exception {
		// NORMAL: an app link names the store, the floor and a space
		open(MapFragment.buildBundleGoToFloor(11), "weldarix://map?storeName=Downtown%20Store&floorName=upper%20floor&spaceName=Women");
		assertEquals("Upper floor", text(R.id.nl_map_floor));
		assertEquals("Women · DEPARTMENT", text(R.id.nl_map_details));
		assertEquals(ICON_SELECTED, pixel(300, 300, 0));
		assertEquals(ICON_NORMAL, pixel(700, 320, 0));
		snapshot("NORMAL");

		// NAVIGATE: from the entrance to the upper floor's department, by the stairs
		open(route(301, Mode.NAVIGATE), null);
		PathView path = pathView();
		assertFalse(path.isEmpty());
		assertEquals("Ground floor", text(R.id.nl_map_floor));
		assertEquals(0, path.getStep());
		snapshot("NAVIGATE");
		// the stairs' bubble "To Upper floor" shows the step after the change
		tap(200, 300, -21);
		assertEquals("Upper floor", text(R.id.nl_map_floor));
		assertEquals(3, path.getStep());

		// FOLLOW: a beacon scan places the user by the entrance
		Bundle follow = MapFragment.buildBundleGoToFloor(12);
		Mode.setMode(Mode.FOLLOW, follow);
		open(follow, null);
		locate();
		assertEquals(Mode.FOLLOW, drawable().getNavigationMode());
		assertEquals("Ground floor", text(R.id.nl_map_floor));
		View map = (View) pathView().getParent();
		assertEquals(USER, snapshot("FOLLOW").getPixel(map.getWidth() / 2, location(map)[1] + map.getHeight() / 2));

		// NAVIGATE_FOLLOW: the route starts where the user is
		open(route(-1, Mode.NAVIGATE_FOLLOW), null);
		locate();
		await(() -> !pathView().isEmpty());
		snapshot("NAVIGATE_FOLLOW");
	}

	@Test
	public void appLinksAreReadOnceAndFilterTheSpaces() throws Exception {
		open(new Bundle(), "weldarix://map?storeRef=MTL-01&extId=wc-2&floorNumber=1");
		assertNull(activity.getIntent().getData());
		assertEquals("Upper floor", text(R.id.nl_map_floor));
		assertEquals("Washroom · WASHROOM", text(R.id.nl_map_details));
		// only the space of the external id is drawn
		assertEquals(ICON_SELECTED, pixel(700, 320, 0));
		assertNotEquals(ICON_NORMAL, pixel(300, 300, 0));

		open(new Bundle(), "weldarix://map?markerFloorId=12&markerName=Meet%20here&markerFloorX=400&markerFloorY=100&category=washroom");
		assertEquals(PIN, pixel(400, 100, -30));
		assertEquals(ICON_NORMAL, pixel(700, 320, 0));
		assertNotEquals(ICON_NORMAL, pixel(300, 300, 0));
		assertEquals(View.GONE, activity.findViewById(R.id.nl_map_details).getVisibility());
	}

	@Test
	public void unknownFloorsAndMissingPositionsFallBack() throws Exception {
		StoreManager.sharedInstance().downloadStoreRepository(new StoreRepoDownloadToken(501), false, null);
		await(() -> StoreManager.sharedInstance().getStoreRepository(501) != null);
		StoreManager.sharedInstance().getStoreRepository(501).store.defaultFloorId = 12;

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
		open(MapFragment.buildBundleGoToFloor(12), null);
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

	static Bundle route(long origin, Mode mode) {
		Bundle bundle = MapFragment.buildBundleRoute(501, null, null, origin, null, 306, null, false);
		Mode.setMode(mode, bundle);
		return bundle;
	}

	void open(Bundle arguments, String link) throws InterruptedException {
		close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleMapActivity.class)
				.putExtra(ExampleMapActivity.EXTRA_MAP, arguments);
		if (link != null)
			intent.setData(Uri.parse(link));
		controller = Robolectric.buildActivity(ExampleMapActivity.class, intent).setup();
		activity = controller.get();
		if (Mode.getMode(arguments) != Mode.NAVIGATE_FOLLOW && Mode.getMode(arguments) != Mode.FOLLOW)
			await(() -> drawable() != null && pathView() != null && pathView().getWidth() > 0);
	}

	/** Beacons 1 and 2 of the ground floor, heard until the map has the user's position. */
	void locate() throws InterruptedException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (int i = 0; i < 300 && (drawable() == null || activity.getMap().getCurrentUserLocationAsMarker() == null); i++) {
			for (ScanCallback heard : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
				for (int minor = 1; minor <= 2; minor++)
					heard.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:0" + minor),
							ScanRecord.parseFromBytes(iBeacon(minor)), minor == 1 ? -60 : -90, 0));
			idle(50);
		}
		assertNotNull(activity.getMap().getCurrentUserLocationAsMarker());
	}

	static byte[] iBeacon(int minor) {
		byte[] b = {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15, (byte) 0xf7, (byte) 0x82, 0x6d, (byte) 0xa6, 0x4f, (byte) 0xa2, 0x4e,
				(byte) 0x98, (byte) 0x80, 0x24, (byte) 0xbc, 0x5b, 0x71, (byte) 0xe0, (byte) 0x89, 0x3e, 0, 100, 0, (byte) minor, -59};
		return b;
	}

	NavigationDrawableController drawable() {
		try {
			Field field = MapFragment.class.getDeclaredField("drawableController");
			field.setAccessible(true);
			return (NavigationDrawableController) field.get(activity.getMap());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	PathView pathView() {
		return find(activity.getWindow().getDecorView(), PathView.class);
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int[] location(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at;
	}

	/** Where a point of the shown floor (800 x 400), moved by dy dp, is in the map view. */
	float[] onMap(float x, float y, int dy) {
		View map = (View) pathView().getParent();
		float scale = drawable().getCurrentScaleLevel();
		return new float[]{map.getWidth() / 2f + (x - 400) * scale, map.getHeight() / 2f + (y - 200) * scale + dy * 2};
	}

	int pixel(float x, float y, int dy) throws Exception {
		float[] p = onMap(x, y, dy);
		return snapshot(null).getPixel((int) p[0], location((View) pathView().getParent())[1] + (int) p[1]);
	}

	void tap(float x, float y, int dy) {
		float[] p = onMap(x, y, dy);
		View map = (View) pathView().getParent();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
	}

	/** The screen as drawn; with a name, also saved as map-NAME.png and its texts printed. */
	Bitmap snapshot(String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		if (name != null) {
			Properties config = new Properties();
			config.load(MapExampleTest.class.getResourceAsStream("/com/android/tools/test_config.properties"));
			File dir = new File(config.getProperty("android_resource_apk")).getParentFile();
			File png = new File(dir, "map-" + name + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("map " + name + ": " + activity.getTitle() + " | " + text(R.id.nl_map_floor) + " | "
					+ text(R.id.nl_map_details) + " -> " + png);
		}
		return bitmap;
	}
}
