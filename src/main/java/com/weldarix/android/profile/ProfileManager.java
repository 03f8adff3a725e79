package com.weldarix.android.profile;

/**
 * Keeps the user's profile; the host may subclass it.
 */
public class ProfileManager {

	private static ProfileManager instance;

	public static ProfileManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain ProfileManager; a subclass needs an
	 * accessible no-argument constructor.
	 */
	public static ProfileManager init(Class<? extends ProfileManager> yourManagerClass, ProfileDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("ProfileManager already inited.");
		}
		try {
			instance = yourManagerClass != null ? yourManagerClass.newInstance() : new ProfileManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init ProfileManager instance.", e);
		}
		instance.delegate = delegate;
		return instance;
	}

	/**
	 * The host's delegate; may be null.
	 */
	protected ProfileDelegate delegate;
}
