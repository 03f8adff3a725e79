package com.weldarix.android.preferences;

import com.weldarix.android.utils.SystemUtils;

/**
 * Owns the current Preferences: the saved ones, else the host's defaults, else the plain
 * defaults.
 */
public class PreferencesManager {

	private static final String PREFERENCES_FILE = "engagepreferences.json";

	private static PreferencesManager instance;

	public static PreferencesManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain PreferencesManager.
	 */
	public static PreferencesManager init(Class<PreferencesManager> yourManagerClass, Preferences defaultPreferences) {
		if (instance != null) {
			throw new IllegalStateException("PreferencesManager already inited.");
		}
		try {
			instance = yourManagerClass != null ? yourManagerClass.newInstance() : new PreferencesManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init PreferencesManager instance.", e);
		}
		instance.initPreferencesManager(defaultPreferences);
		return instance;
	}

	protected Preferences preferences;

	protected void initPreferencesManager(Preferences defaultPreferences) {
		preferences = SystemUtils.loadObjectFromJsonFile(PREFERENCES_FILE, Preferences.class, false, null);
		if (preferences == null) {
			preferences = defaultPreferences != null ? defaultPreferences : new Preferences();
		}
	}

	public Preferences getPreferences() {
		return preferences;
	}

	/**
	 * Makes the given preferences current and keeps them across restarts.
	 */
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
		SystemUtils.saveObjectToJsonFile(preferences, PREFERENCES_FILE, false, null);
	}
}
