package com.weldarix.android.store;

import static org.junit.Assert.*;

import android.content.Intent;

import com.weldarix.android.client.SdkServerCase;
import com.weldarix.android.entity.repo.Space;
import com.weldarix.android.locale.LocaleChangeReceiver;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.navigation.NavigationRoute;
import com.weldarix.android.navigation.NavigationRouteEndPoint;
import com.weldarix.android.navigation.NavigationRouteStep;
import com.weldarix.android.navigation.NavigationUtils;
import com.weldarix.android.navigation.graph.GraphOptions;
import com.weldarix.android.navigation.graph.Point;
import com.weldarix.android.navigation.route.RouteOptions;
import com.weldarix.android.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Store data, routing and the store side of a locale change, on the store the stand-in server sends.
 */
public class StoreManagerTest extends SdkServerCase {

	final List<String> heard = new ArrayList<>();

	@Before
	public void listen() {
		StoreManager.sharedInstance().addListener(new StoreListener() {
			@Override
			public void onStoreRepoDownloaded(StoreRepo repo) {
				heard.add("downloaded " + repo.store.id);
			}

			@Override
			public void onStoreRepoDownloadFailed(StoreRepoDownloadToken token, Throwable error, String text) {
				heard.add("failed " + token);
			}
		});
	}

	/** Downloads through StoreManager and waits for the answer. */
	void download(StoreRepoDownloadToken token) throws InterruptedException {
		int before = heard.size();
		StoreManager.sharedInstance().downloadStoreRepository(token, false, null);
		await(() -> heard.size() > before);
	}

	@Test
	public void downloadsKeepsAndLooksUpStores() throws Exception {
		download(new StoreRepoDownloadToken("MTL-01", true));
		download(new StoreRepoDownloadToken("nowhere", false));
		assertEquals(List.of("downloaded 501", "failed name:nowhere"), heard);

		StoreManager manager = StoreManager.sharedInstance();
		StoreRepo repo = manager.getStoreRepositoryWithToken(new StoreRepoDownloadToken("downtown store", false));
		assertSame(repo, manager.getStoreRepository(501));
		assertEquals(12, repo.getFloorByName("upper floor").id);
		assertEquals(12, repo.getFloorByNumber(1).id);
		assertEquals(307, repo.findSpaceByName("wc-2", 12).id);
		assertNull(repo.findSpaceByName("wc-2", 11));
		assertEquals(303, repo.getSpaceByName("Checkout").id);

		assertEquals(501, manager.getStoreOfBeacon(new BeaconProximityId("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 100, 3)).id);
		assertNull(manager.getStoreOfBeacon(new BeaconProximityId("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 100, 9)));
		assertEquals(501, manager.getStoreOfBssid("00-11-22-33-44-62").id);
		assertNull(manager.getStoreOfBssid("001122334499"));

		// the store's own settings, the app's elsewhere
		assertEquals(200, manager.getSettingsOfStore(501).navigationSettings.navOptions.accuracy);
		assertSame(Settings.sharedInstance(), manager.getSettingsOfStore(7));

		// kept across a restart
		StoreManager restarted = new StoreManager();
		restarted.initStoreManager(null);
		assertEquals(4, restarted.getStoreRepository(501).beacons.size());
	}

	@Test
	public void routesAcrossFloorsOnTheDownloadedStore() throws Exception {
		download(new StoreRepoDownloadToken(501));
		StoreRepo repo = StoreManager.sharedInstance().getStoreRepository(501);

		NavigationRoute route = NavigationUtils.computeRoute(NavigationRouteEndPoint.bySpaceId(301),
				NavigationRouteEndPoint.bySpaceId(306), new RouteOptions(), new GraphOptions(), repo);
		assertEquals(5, route.steps.size());
		long floorChanges = 0;
		for (int i = 0; i < route.steps.size(); i++) {
			NavigationRouteStep s = route.steps.get(i);
			assertEquals(i, s.sequence);
			if (i > 0)
				assertEquals(route.steps.get(i - 1).endPoint, s.startPoint);
			if (s.getFloorId() == 0)
				floorChanges++;
		}
		assertEquals(1, floorChanges);
		// floor coordinates: from the entrance's door on the ground floor to the department upstairs
		assertEquals(0, route.steps.get(0).pathId);
		assertEquals(new Point(100, 300, 11), route.startPointInOriginalGraph);
		assertEquals(new Point(300, 300, 12), route.endPoint);
		assertEquals(90, route.steps.get(1).turnAngle);
		assertEquals(2150, route.millis);
	}

	@Test
	public void localeChangeRelocalisesTheRepos() throws Exception {
		download(new StoreRepoDownloadToken(501));
		Space entrance = StoreManager.sharedInstance().getStoreRepository(501).getSpaceById(301);
		assertEquals("Entrance", entrance.displayName);

		RuntimeEnvironment.setQualifiers("fr-rCA");
		new LocaleChangeReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_LOCALE_CHANGED));
		assertEquals("Entrée", entrance.displayName);
		assertEquals("Checkout", StoreManager.sharedInstance().getStoreRepository(501).getSpaceById(303).displayName);
	}
}
