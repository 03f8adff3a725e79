package com.weldarix.android.app;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.weldarix.android.account.AccountManager;
import com.weldarix.android.caching.CachingManager;
import com.weldarix.android.client.Client;
import com.weldarix.android.connectivity.ConnectivityManager;
import com.weldarix.android.engage.EngageManager;
import com.weldarix.android.geofence.GeofenceManager;
import com.weldarix.android.navigation.NavigationManager;
import com.weldarix.android.navigation.NavigationMarkerManager;
import com.weldarix.android.notification.NotificationManager;
import com.weldarix.android.preferences.PreferencesManager;
import com.weldarix.android.profile.ProfileManager;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.settings.SettingsManager;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The SDK's start. The host app calls init once, from its Application.onCreate on the main
 * thread, with its AppDelegate. init creates every component through its init(customized class,
 * delegate) in dependency order, calls postAppInit on each AppSingleton, and calls the delegate's
 * beforeAppInited and afterAppInited around it all.
 */
public class App {

	private static final String TAG = "App";

	/**
	 * Holds the installation instance id; its absence marks the first run.
	 */
	private static final String INSTANCE_FILE = "engageinstance";

	private static App instance;

	public static App sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * The delegate's AppConfig. Throws IllegalStateException until init has run.
	 */
	public static AppConfig sharedConfig() {
		if (instance == null) {
			throw new IllegalStateException("App has not been inited.");
		}
		return instance.config;
	}

	/**
	 * Call this once; a second call throws IllegalStateException.
	 */
	public static App init(Application application, AppDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("App already inited.");
		}
		instance = new App(application, delegate);
		instance.start();
		return instance;
	}

	protected final Application application;
	protected final AppDelegate delegate;
	protected AppConfig config;
	protected AppLaunchMode launchMode;
	protected Locale sysLocale;
	protected String installationInstanceId;
	protected boolean firstTimeRun;
	protected final List<Object> components = new ArrayList<Object>();

	protected App(Application application, AppDelegate delegate) {
		this.application = application;
		this.delegate = delegate;
	}

	/**
	 * Runs with sharedInstance already set, so SystemUtils works from here on. Settings come
	 * first, since every other component reads them; Client needs Settings,
	 * Connectivity and the push client; the managers come after Client.
	 */
	protected void start() {
		AppConfig appConfig = delegate.getAppConfig();
		config = appConfig != null ? appConfig : new AppConfig();

		installationInstanceId = SystemUtils.loadStringFromFile(INSTANCE_FILE, false, null);
		firstTimeRun = installationInstanceId == null;
		if (firstTimeRun) {
			installationInstanceId = UUID.randomUUID().toString();
			SystemUtils.saveStringToFile(installationInstanceId, INSTANCE_FILE, false, null);
		}

		Configuration configuration = application.getResources().getConfiguration();
		sysLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? SystemUtils.getSystemLocale(configuration) : SystemUtils.getSystemLocaleLegacy(configuration);

		Log.i(TAG, "start, firstTimeRun = " + firstTimeRun + ", locale = " + sysLocale);
		delegate.beforeAppInited();

		components.add(SettingsManager.init(delegate.getCustomizedSettingsManagerClass(), delegate.getInitialSettings()));
		components.add(PreferencesManager.init(delegate.getCustomizedPreferencesManagerClass(), delegate.getDefaultPreferences()));
		components.add(ConnectivityManager.init());
		components.add(GcmClient.init(delegate.getCustomizedGcmClientClass()));
		components.add(Client.init(delegate.getCustomizedClientClass()));
		components.add(Tracker.init(delegate.getCustomizedTrackerClass(), delegate.getTrackerDelegate()));
		components.add(AccountManager.init(delegate.getCustomizedAccountManagerClass(), delegate.getAccountDelegate()));
		components.add(ProfileManager.init(delegate.getCustomizedProfileManagerClass(), delegate.getProfileDelegate()));
		components.add(StoreManager.init(delegate.getCustomizedStoreManagerClass(), delegate.getStoreDelegate()));
		components.add(CachingManager.init(delegate.getCustomizedCachingManagerClass(), delegate.getCachingDelegate()));
		if (config.useEngageProduct) {
			components.add(NotificationManager.init(delegate.getCustomizedNotificationManagerClass(), delegate.getNotificationDelegate()));
			components.add(EngageManager.init(delegate.getCustomizedEngageManagerClass(), delegate.getEngageDelegate()));
			components.add(GeofenceManager.init(delegate.getCustomizedGeofenceManagerClass(), delegate.getGeofenceDelegate()));
		}
		if (config.useNavigationProduct) {
			components.add(NavigationMarkerManager.init(delegate.getCustomizedNavigationMarkerManagerClass(), delegate.getNavigationMarkerDelegate()));
			components.add(NavigationManager.init(delegate.getCustomizedNavigationManagerClass(), delegate.getNavigationDelegate()));
		}

		for (Object component : components) {
			if (component instanceof AppSingleton) {
				((AppSingleton) component).postAppInit();
			}
		}

		delegate.startPeriodicServiceChecking();
		delegate.afterAppInited();
	}

	public Application getApplication() {
		return application;
	}

	/**
	 * The components in the order they were created.
	 */
	public List<Object> getComponents() {
		return new ArrayList<Object>(components);
	}

	/**
	 * Null until a start records how the app was launched.
	 */
	public AppLaunchMode getLaunchMode() {
		return launchMode;
	}

	public void setLaunchMode(AppLaunchMode launchMode) {
		Log.i(TAG, "setLaunchMode " + launchMode);
		this.launchMode = launchMode;
	}

	public Locale getSysLocale() {
		return sysLocale;
	}

	public void setSysLocale(Locale sysLocale) {
		Log.i(TAG, "setSysLocale " + sysLocale);
		this.sysLocale = sysLocale;
	}

	public String getInstallationInstanceId() {
		return installationInstanceId;
	}

	public boolean isFirstTimeRun() {
		return firstTimeRun;
	}
}
