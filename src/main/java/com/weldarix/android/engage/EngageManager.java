package com.weldarix.android.engage;

/**
 * Runs the engage product (notifications from in-store events); the host may subclass it.
 */
public class EngageManager {

	private static EngageManager instance;

	public static EngageManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain EngageManager; a subclass needs an
	 * accessible no-argument constructor.
	 */
	public static EngageManager init(Class<? extends EngageManager> yourManagerClass, EngageDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("EngageManager already inited.");
		}
		try {
			instance = yourManagerClass != null ? yourManagerClass.newInstance() : new EngageManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init EngageManager instance.", e);
		}
		instance.delegate = delegate;
		return instance;
	}

	/**
	 * The host's delegate; may be null.
	 */
	protected EngageDelegate delegate;
}
