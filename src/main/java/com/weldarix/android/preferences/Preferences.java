package com.weldarix.android.preferences;

/**
 * The user's choices: whether notifications are taken in, and whether they may sound and
 * vibrate.
 */
public class Preferences {

	public boolean notification = true;
	public boolean sound = true;
	public boolean vibrate = true;

	/**
	 * The current preferences of PreferencesManager; throws IllegalStateException until it is
	 * inited.
	 */
	public static Preferences sharedInstance() {
		PreferencesManager manager = PreferencesManager.sharedInstance();
		if (manager == null) {
			throw new IllegalStateException("PreferencesManager has not been inited.");
		}
		return manager.getPreferences();
	}

	@Override
	public String toString() {
		return "Preferences [notification=" + notification + ", sound=" + sound + ", vibrate=" + vibrate + "]";
	}
}
