/*
 * Owns the single live Settings object and keeps it up to date. init creates the manager once; the
 * manager loads the JSON file (deleting it first on a first run) or else uses the caller's initial
 * settings or a new default. A handler runnable then downloads settings on a timer. A push
 * notification of type Settings triggers a download too, after a random delay. A download with a
 * non-zero version replaces the object, is saved to the file and is passed to every listener.
 */
package com.weldarix.android.settings;

import android.os.Handler;
import android.util.Log;

import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.client.Client;
import com.weldarix.android.client.ClientDownloadCallback;
import com.weldarix.android.notification.PushNotification;
import com.weldarix.android.notification.PushNotificationType;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.push.GcmListener;
import com.weldarix.android.tracker.Tracker;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SettingsManager implements GcmListener, AppSingleton {

	private static final String TAG = "SettingsManager";

	private static final String SETTINGS_FILE = "engagesettings.json";

	// ====== The singleton ======

	private static SettingsManager instance = null;

	/**
	 * Returns null until init has run.
	 */
	public static SettingsManager sharedInstance() {
		return instance;
	}

	public static Settings sharedSettings() {
		if (instance == null) {
			throw new IllegalStateException("SettingsManager has not been inited.");
		}
		return instance.getSettings();
	}

	/**
	 * Must be called exactly once, because a second call throws. A given subclass needs a
	 * no-argument constructor that newInstance can reach, and any failure there becomes
	 * IllegalArgumentException. Creating the instance also creates its Handler, so the calling
	 * thread must have a Looper.
	 */
	public static SettingsManager init(Class<? extends SettingsManager> yourManagerClass, Settings initialSettings) {
		if (instance != null) {
			throw new IllegalStateException("SettingsManager already inited.");
		}

		try {
			instance = (yourManagerClass != null) ? yourManagerClass.newInstance() : new SettingsManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init SettingsManager instance.", e);
		}

		instance.initSettingsManager(initialSettings);

		return instance;
	}

	// ====== The singleton end ======

	protected Settings settings;

	/**
	 * Handler() binds to the Looper of the thread that constructs the manager; refresh timers run
	 * on that thread.
	 */
	protected Handler handler = new Handler();
	
    /**
     * add and remove replace this list with an updated copy instead of changing it in place.
     */
    protected List<SettingsListener> listeners = new ArrayList<SettingsListener>();

	protected void initSettingsManager(Settings initialSettings) {
		LoggingUtils.logSystem("initSettingsManager.");

		// On a first run any settings file still on disk is deleted, so loading finds nothing and
		// the defaults below are used.
		if(SystemUtils.isFirstTimeRun()) {
			removeSettings();
		}
		loadSettings();

		if(settings == null) {
			if(initialSettings != null) {
				settings = initialSettings;
			} else {
				settings = new Settings();
			}
		}

		// The first refresh waits 3 seconds on a first run and 10 seconds otherwise.
		handler.postDelayed(createPeriodicRefreshRunnable(), SystemUtils.isFirstTimeRun() ? 3000 : 10000);
	}

	@Override
	public void postAppInit() {
		GcmClient.sharedInstance().addListener(this);
	}

	public Settings getSettings() {
		return settings;
	}

	public void refresh() {
		if(SystemUtils.isConnectedToInternet()) {
			doRefresh();
		}
	}

	protected void onSettingsDownloaded(Settings downloadedSettings) {
		LoggingUtils.logUser("onSettingsDownloaded, downloadedSettings = " + downloadedSettings);
		// The trackSDKAPICalls check reads the settings still in force, because the swap happens
		// only after it. The swap is followed by a save and only then by notification, so
		// listeners run after the file is written.
		if(downloadedSettings.version != 0) {
			if (Settings.sharedInstance().generalSettings.trackSDKAPICalls) {
				Tracker.trackEvent("APP", "SETTINGS", null, downloadedSettings.version);
			}

			Settings oldSettings = settings;
			settings = downloadedSettings;
			saveSettings();
			notifySettingsUpdated(oldSettings, settings);
		}
	}

	protected void doRefresh() {
		Client.sharedInstance().downloadSettings(settings.version, new ClientDownloadCallback<Settings>() {
			@Override
			public void onSucceeded(int code, Settings entity) {
				// A 304 means the server has nothing newer than the version that was sent, so the
				// current object stays.
				if(code != HttpURLConnection.HTTP_NOT_MODIFIED) {
					onSettingsDownloaded(entity);
				}
			}
			@Override
			public void onFailed(int code, Throwable error, String textResponse) {
				Log.w(TAG, "settings download failed, code = " + code + ", error = " + error + ", textResponse = " + textResponse, error);
				if(code != HttpURLConnection.HTTP_NOT_MODIFIED) {
					LoggingUtils.logUser("settings download failed, error = " + error + ", textResponse = " + textResponse + ", error = " + error);
				}
			}
		});
	}

	protected Runnable createPeriodicRefreshRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				if(SystemUtils.isConnectedToInternet()) {
					doRefresh();
				}
				// The runnable reschedules itself even when offline. It re-reads the interval on
				// each run, so a downloaded settingsDownloadFrequency applies from the next cycle.
				handler.postDelayed(this, settings.generalSettings.settingsDownloadFrequency);
			}
		};
	}
	
	protected void notifySettingsUpdated(Settings oldSettings, Settings newSettings) {
		List<SettingsListener> listeners = getListeners();
		for (SettingsListener l : listeners) {
			l.onSettingsUpdated(oldSettings, newSettings);
		}
	}

	protected void saveSettings() {
		LoggingUtils.logUser("save settings " + settings);
		SystemUtils.saveObjectToJsonFile(settings, SETTINGS_FILE, false, null);
	}

	protected void loadSettings() {
		settings = SystemUtils.loadObjectFromJsonFile(SETTINGS_FILE, Settings.class, false, null);
		LoggingUtils.logUser("loadSettings " + settings);
	}

	protected void removeSettings() {
		SystemUtils.removeFile(SETTINGS_FILE);
	}

	// ====== Listeners management ======
	public List<SettingsListener> getListeners() {
		// Returns a copy; notifySettingsUpdated loops over such a snapshot, so listeners may add
		// or remove themselves during a callback.
		return new ArrayList<SettingsListener>(listeners);
	}

	/**
	 * Duplicates are not checked, so adding the same listener twice gets it called twice per
	 * update.
	 */
	public void addListener(SettingsListener listener) {
		List<SettingsListener> listeners = getListeners();
		listeners.add(listener);
		this.listeners = listeners;
	}

	public boolean removeListener(SettingsListener listener) {
		List<SettingsListener> listeners = getListeners();
		// Removes only the first matching entry and reports whether one was found.
		boolean res = listeners.remove(listener);
		this.listeners = listeners;
		return res;
	}

	// ====== Listening GCM messages ======

	@Override
	public void onRegistrationIdChanged(String newRegistrationId) {

	}

	@Override
	public void onGcmMessageReceived(String message) {

	}

	@Override
	public void onPushNotificationReceived(PushNotification push) {
		if(push.type == PushNotificationType.Settings) {
			LoggingUtils.logUser("onPushNotificationReceived and action is settings update, push = " + push);
			// got message that the settings is updated on server, download the new settings
			String token = Client.sharedInstance().getToken();
			// With a token, the seed is its hash, so a given client gets the same delay for every
			// push. Without a token, the seed comes from the clock.
			long seed = (token == null) ? (System.currentTimeMillis() >> 2) : token.hashCode();
			// nextInt(60 * 1000) gives 0 to 59,999 ms, which spreads the clients' downloads over
			// up to a minute.
			long randomDelay = new Random(seed).nextInt(60 * 1000);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			}, randomDelay); // 0 - 60 seconds
		}
	}
}
