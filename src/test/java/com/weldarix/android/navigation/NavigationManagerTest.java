/*
 * Drives the NavigationManager singleton against the test server's store, feeding it beacon
 * advertisements, Wi-Fi scan results, Bluetooth broadcasts and compass readings, then checks the
 * position it computes. Each test registers a listener that turns each delegate callback into a
 * short string, so tests can assert the exact order of locator choice, start, store entry and exit
 * and floor changes. One-time readers collect their answers in a list. After each test the two
 * settings the tests switch off are restored from a fresh NavigationSettings.
 */
package com.weldarix.android.navigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.weldarix.android.client.SdkServerCase;
import com.weldarix.android.entity.repo.Floor;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.navigation.route.RouteOptions;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * NavigationManager, started by App, locating the user from the stand-in store's beacons
 * (Bluetooth LE advertisements through Robolectric's scanner) and Wi-Fi access points.
 */
public class NavigationManagerTest extends SdkServerCase {
	/**
	 * Store 501 and its ground and upper floors, as the server's data numbers them.
	 */
	static final long STORE = 501, GROUND = 11, UPPER = 12;

	/**
	 * One string per callback, in arrival order; a store entry names the floor only when the
	 * position has one, e.g. "enter 501" without store data.
	 */
	final List<String> events = new ArrayList<>();
	final List<NavigationPositionOnetimeResult> results = new ArrayList<>();
	NavigationManager nav;
	BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The live shared settings object, so changing its fields changes how the manager picks a
	 * locator.
	 */
	NavigationSettings settings = Settings.sharedInstance().navigationSettings;

	@Before
	public void listen() {
		nav = NavigationManager.sharedInstance();
		nav.addListener(new DefaultNavigationDelegate() {
			public void onNavigationStarted() { events.add("started"); }
			public void onNavigationStopped() { events.add("stopped"); }
			public void onStartUsingLocator(Object l) { events.add("use " + (l == null ? null : l.getClass().getSimpleName())); }
			public void onEnteringStore(NavigationPosition p) { events.add("enter " + p.store.id + (p.floor == null ? "" : "/" + p.floor.id)); }
			public void onLeavingStore(Store s) { events.add("leave " + s.id); }
			public void onChangingFloor(NavigationPosition p, Floor f) { events.add("floor " + f.id + ">" + p.floor.id); }
		});
	}

	@After
	public void restore() {
		// Only useWifi and useBeacon are copied back from a fresh instance; these are the settings
		// fields the tests switch off.
		NavigationSettings defaults = new NavigationSettings();
		settings.useWifi = defaults.useWifi;
		settings.useBeacon = defaults.useBeacon;
	}

	void bluetooth(boolean on) {
		// Both the adapter state and the enabled flag are set, so code reading either sees the
		// same value.
		shadowOf(bt).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		shadowOf(bt).setEnabled(on);
	}

	/** Beacon minor `near` at 1 m, `far` at about 25 m, then the ranging period ends. */
	void heard(int near, int far) throws InterruptedException {
		// -59 equals the reference power advertise() writes into each packet, so beacon `near`
		// reads as 1 m away.
		advertise(near, -59);
		advertise(far, -87);
		idle(1000);
	}

	/** Scan results: the first access point at -40 dBm, the others at -80. */
	void wifiScan(String... bssids) {
		List<android.net.wifi.ScanResult> aps = new ArrayList<>();
		for (String bssid : bssids) {
			android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
			ap.BSSID = bssid;
			ap.SSID = "store-guest";
			// Only the first BSSID gets -40, so the argument order decides which access point is
			// strongest.
			ap.level = aps.isEmpty() ? -40 : -80;
			ap.frequency = 2412;
			aps.add(ap);
		}
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The locator reads these on its next scan, so a new call takes effect after the scan
		// interval.
		shadowOf(wifi).setScanResults(aps);
	}

	/**
	 * Each reader appends its one answer to results.
	 */
	NavigationPositionOnetimeReaderWithResult reader() {
		return new NavigationPositionOnetimeReaderWithResult() {
			@Override
			public void onResult(NavigationPositionOnetimeResult result) {
				results.add(result);
			}
		};
	}

	@Test
	public void beaconsMoveTheUserIntoTheStoreAndAcrossFloors() throws Exception {
		// The store must be loaded first, or the position has no floor and only the server can be
		// asked.
		loadStore(STORE);
		bluetooth(true);
		nav.startNavigation();
		heard(1, 2);
		NavigationPosition p = nav.getNavigationPosition();
		assertTrue(p.isOnFloor());
		// Beacon 1 stands at x 150 on the ground floor's hall: the user is 1 m (20 units) from it.
		assertTrue("x " + p.x, p.x >= 120 && p.x <= 180);
		assertEquals(300, p.y);
		heard(3, 4);
		assertEquals(UPPER, nav.getNavigationPosition().floor.id);
		// The locator is chosen before "started" is reported, and the floor change follows once
		// beacons 3 and 4 are heard.
		assertEquals(List.of("use DefaultBeaconLocator", "started", "enter 501/11", "floor 11>12"), events);
		assertEquals(2, nav.getBeaconPosition().getDistances().length);
		assertEquals(NavigationMethod.BEACON, nav.getMethod());
	}

	@Test
	public void startsAndStopsInBalance() {
		bluetooth(true);
		nav.startNavigation();
		nav.startNavigation();
		nav.stopNavigation();
		assertTrue(nav.isNavigating());
		assertEquals(1, shadowOf(bt.getBluetoothLeScanner()).getActiveScans().size());
		nav.stopNavigation();
		nav.stopNavigation();
		assertFalse(nav.isNavigating());
		assertNull(nav.getNavigationPosition());
		assertTrue(shadowOf(bt.getBluetoothLeScanner()).getActiveScans().isEmpty());
		assertEquals(List.of("use DefaultBeaconLocator", "started", "stopped"), events);
	}

	@Test
	public void locatorFollowsBluetoothAndSettings() {
		// With Bluetooth off at start the Wi-Fi locator is used; the STATE_ON broadcast switches
		// to beacons.
		bluetooth(false);
		nav.startNavigation();
		assertEquals(NavigationMethod.WIFI, nav.getMethod());
		bluetooth(true);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertEquals(NavigationMethod.BEACON, nav.getMethod());
		assertEquals(1, shadowOf(bt.getBluetoothLeScanner()).getActiveScans().size());
		// Without Wi-Fi in the settings, Bluetooth going off keeps the beacon locator.
		settings.useWifi = false;
		bluetooth(false);
		send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		assertEquals(List.of("use DefaultWifiLocator", "started", "use DefaultBeaconLocator"), events);
		nav.stopNavigation();
		settings.useBeacon = false;
		nav.startNavigation();
		// After the stop adds "stopped", the restart with both locators off adds "use null" and
		// then "started", so the null choice is second to last.
		assertEquals("use null", events.get(events.size() - 2));
	}

	@Test
	public void wifiScansLocateWithTheGuessedBssid() throws Exception {
		loadStore(STORE);
		bluetooth(false);
		// The upper floor's access point (44:62) finds the store; the ground floor's (44:51) is
		// heard as 44:61, whose guessed first BSSID it is.
		wifiScan("00:11:22:33:44:61", "00:11:22:33:44:62");
		nav.startNavigation();
		// Lets the Wi-Fi locator read the first scan.
		idle(100);
		assertEquals(GROUND, nav.getNavigationPosition().floor.id);
		wifiScan("00:11:22:33:44:62", "00:11:22:33:44:61");
		// Waits one scan interval so the second scan, with 44:62 strongest, is read.
		idle(Settings.sharedInstance().wifiSettings.scanInterval);
		assertEquals(List.of("use DefaultWifiLocator", "started", "enter 501/11", "floor 11>12"), events);
		// BSSIDs are compared lowercase without colons.
		assertEquals("001122334462", nav.getWifiPosition().getDistancesSortedByCloseness()[0].bssid);
		// The guess keeps two hex digits where the decremented pair drops below 0x10.
		assertEquals("aabbccdd00f0", NavigationUtils.guessTheFirstEthenetBSSID("aabbccdd0100"));
	}

	@Test
	public void unknownStoreIsAskedOfTheServerAndLateAnswersDropped() throws Exception {
		bluetooth(true);
		// No store data here: a pending reader has the server asked where the beacons are.
		nav.readCurrentNavigationPositionWithResult(reader(), 20000);
		heard(1, 2);
		await(() -> !results.isEmpty());
		assertEquals(NavigationPositionOnetimeResult.Status.IN_STORE_NO_DATA, results.get(0).status);
		assertEquals(STORE, results.get(0).position.store.id);
		// Beacons no longer heard: the user leaves the store.
		idle(1000);
		assertEquals(List.of("use DefaultBeaconLocator", "started", "enter 501", "leave 501"), events);

		// A request of a session that has since stopped: its answer is dropped.
		nav.readCurrentNavigationPositionWithResult(reader(), 20000);
		heard(1, 2);
		nav.stopNavigation();
		// Two stops bring the count to zero, ending the session that sent the request, and a new
		// one starts.
		nav.stopNavigation();
		nav.startNavigation();
		// Waits until both beacon checks reach the server; settle() then lets the second answer
		// come back, which must add no result.
		await(() -> server.requests.stream().filter(r -> r.startsWith("POST /store/check/beacon/")).count() == 2);
		settle();
		assertEquals(1, results.size());
		assertEquals(List.of("use DefaultBeaconLocator", "started", "enter 501", "leave 501",
				"stopped", "use DefaultBeaconLocator", "started"), events);
	}

	@Test
	public void oneTimeReadersAreAnsweredOnce() throws Exception {
		loadStore(STORE);
		bluetooth(true);
		// The reader's 3 s timeout is passed by idle(3000); exactly one answer arrives and
		// navigation is no longer running afterwards.
		nav.readCurrentNavigationPositionWithResult(reader(), 3000);
		heard(1, 2);
		idle(3000);
		assertEquals(1, results.size());
		assertEquals(NavigationPositionOnetimeResult.Status.IN_STORE, results.get(0).status);
		assertEquals(GROUND, results.get(0).position.floor.id);
		assertFalse(nav.isNavigating());

		// No beacons within the timeout, so after 4 s the second reader is answered NOT_IN_STORE.
		nav.readCurrentNavigationPositionWithResult(reader(), 2000);
		idle(2000);
		idle(2000);
		assertEquals(2, results.size());
		assertEquals(NavigationPositionOnetimeResult.Status.NOT_IN_STORE, results.get(1).status);
	}

	@Test
	public void smallCompassTurnsAreIgnored() {
		bluetooth(true);
		nav.startNavigation();
		// An 8 degree turn leaves the reading at 0, while a -20 degree turn is taken as is.
		nav.newCompassDegreeProvided(8);
		assertEquals(0, nav.getNavigationPosition().compassDegree);
		nav.newCompassDegreeProvided(-20);
		assertEquals(-20, nav.getNavigationPosition().compassDegree);
	}

	@Test
	public void motionModelAndRouteSnapping() throws Exception {
		StoreRepo repo = loadStore(STORE);
		NavigationSettings storeSettings = StoreManager.sharedInstance().getSettingsOfStore(repo).navigationSettings;
		bluetooth(true);
		nav.startNavigation();
		heard(1, 2);
		// Swapping near and far makes beacon 2 the close one, pulling the position towards x 650.
		int x0 = nav.getNavigationPosition().x;
		// Smoothed, the user moves at most maxStep (300 cm, 60 units) towards beacon 2 at x 650.
		heard(2, 1);
		assertEquals(x0 + 60, nav.getNavigationPosition().x, 1);
		// The store's own settings object; changing it affects the running manager directly.
		storeSettings.useMotionModel = false;
		heard(2, 1);
		assertEquals(650, nav.getNavigationPosition().x, 25);

		// The checkout lane's top, from (300,150) to (500,150): beyond 3 m from it, no snapping.
		nav.setCurrentRoute(NavigationUtils.computeRoute(NavigationRouteEndPoint.byCoordinates(300, 150, GROUND),
				NavigationRouteEndPoint.byCoordinates(500, 150, GROUND), new RouteOptions(false), storeSettings.graphOptions, repo));
		// The position stays at y 300, 150 units from the route's line at y 150, so it is not
		// snapped.
		heard(2, 1);
		assertEquals(300, nav.getNavigationPosition().y);
		// With the larger limit the position snaps onto the route; x 650 lies past the route's
		// end, so it lands on the end point (500,150).
		storeSettings.projectOnRouteMaxDistance = 2000;
		heard(2, 1);
		assertEquals(150, nav.getNavigationPosition().y);
		assertEquals(500, nav.getNavigationPosition().x);
	}
}
