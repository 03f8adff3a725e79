package com.weldarix.android.caching;

/**
 * Keeps the caching data of stores; the host may subclass it.
 */
public class CachingManager {

	private static CachingManager instance;

	public static CachingManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain CachingManager; a subclass needs an
	 * accessible no-argument constructor.
	 */
	public static CachingManager init(Class<? extends CachingManager> yourManagerClass, CachingDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("CachingManager already inited.");
		}
		try {
			instance = yourManagerClass != null ? yourManagerClass.newInstance() : new CachingManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init CachingManager instance.", e);
		}
		instance.delegate = delegate;
		return instance;
	}

	/**
	 * The host's delegate; may be null.
	 */
	protected CachingDelegate delegate;
}
