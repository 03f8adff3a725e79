/*
 * Checks, under a French-Canadian configuration, how SimonsApplication starts the SDK. One test
 * supplies a host application that names its own AccountManager and Client subclasses, and checks
 * the shared instances are of exactly those classes. The other test reads the component order the
 * app recorded, the retailer id, locale and first-run flag, and the listeners registered after
 * init. It also checks that calling App.init again throws IllegalStateException.
 */
package ca.talmetia.simons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.weldarix.android.account.AccountManager;
import com.weldarix.android.app.App;
import com.weldarix.android.client.Client;
import com.weldarix.android.connectivity.ConnectivityManager;
import com.weldarix.android.example.SdkTestApp;
import com.weldarix.android.notification.NotificationManager;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.settings.SettingsManager;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app starts the SDK. Run alone (README) it prints what started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rCA")
public class SimonsApplicationTest {

	/** A host that hands the SDK its own subclasses of the account manager and the client. */
	public static class HostApp extends SdkTestApp {
		/**
		 * The SDK creates its shared instances from the classes these overrides return, as the
		 * test below checks.
		 */
		@Override public Class<? extends AccountManager> getCustomizedAccountManagerClass() { return HostAccountManager.class; }
		@Override public Class<? extends Client> getCustomizedClientClass() { return HostClient.class; }
	}

	/**
	 * Empty on purpose: only its class identity is compared.
	 */
	public static class HostAccountManager extends AccountManager {
	}

	public static class HostClient extends Client {
	}

	@Test
	@Config(application = HostApp.class)
	public void startsTheHostsOwnSubclasses() {
		// assertSame on Class objects compares identity, so an instance of any further subclass
		// would fail.
		assertSame(HostAccountManager.class, AccountManager.sharedInstance().getClass());
		assertSame(HostClient.class, Client.sharedInstance().getClass());
	}

	@Test
	public void startsEveryComponentInOrder() {
		SimonsApplication app = (SimonsApplication) RuntimeEnvironment.getApplication();
		// Printed so that a lone run shows the start order.
		System.out.println("SDK started by the app: " + String.join(", ", app.started));

		// The list must match exactly, in order, starting and ending with the two init hooks.
		assertEquals(Arrays.asList("beforeAppInited", "SettingsManager", "PreferencesManager", "ConnectivityManager",
				"GcmClient", "Client", "Tracker", "AccountManager", "ProfileManager", "StoreManager", "CachingManager",
				"NotificationManager", "EngageManager", "GeofenceManager", "NavigationMarkerManager", "NavigationManager",
				"afterAppInited"), app.started);
		assertEquals(1, App.sharedConfig().retailerId);
		// Follows the fr-rCA qualifier on the class.
		assertEquals(Locale.CANADA_FRENCH, App.sharedInstance().getSysLocale());
		assertTrue(App.sharedInstance().isFirstTimeRun());

		// postAppInit registered the components with the push client and the network watcher
		assertTrue(GcmClient.sharedInstance().getListeners().containsAll(Arrays.asList(Client.sharedInstance(),
				SettingsManager.sharedInstance(), AccountManager.sharedInstance(), NotificationManager.sharedInstance())));
		// Of the components, only Client is checked among the network watcher's listeners.
		assertTrue(ConnectivityManager.sharedInstance().getListeners().contains(Client.sharedInstance()));

		try {
			// The app already ran init at start, so a second call must throw; if it returns, the
			// test fails.
			App.init(app, app);
			fail("second init");
		} catch (IllegalStateException expected) {
		}
	}
}
