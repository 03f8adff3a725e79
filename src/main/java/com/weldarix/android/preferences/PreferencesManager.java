package com.weldarix.android.preferences;

/**
 * Owns the current Preferences: the host's defaults, else the plain defaults.
 */
public class PreferencesManager {

	private static PreferencesManager instance;

	public static PreferencesManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain PreferencesManager.
	 */
	public static PreferencesManager init(Class<? extends PreferencesManager> yourManagerClass, Preferences defaultPreferences) {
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
		preferences = defaultPreferences != null ? defaultPreferences : new Preferences();
	}

	public Preferences getPreferences() {
		return preferences;
	}
}
