package com.weldarix.android.geofence;

/**
 * Keeps the geofences that engage responses update; the host may subclass it.
 */
public class GeofenceManager {

	private static GeofenceManager instance;

	public static GeofenceManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain GeofenceManager; a subclass needs an
	 * accessible no-argument constructor.
	 */
	public static GeofenceManager init(Class<? extends GeofenceManager> yourManagerClass, GeofenceDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("GeofenceManager already inited.");
		}
		try {
			instance = yourManagerClass != null ? yourManagerClass.newInstance() : new GeofenceManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init GeofenceManager instance.", e);
		}
		instance.delegate = delegate;
		return instance;
	}

	/**
	 * The host's delegate; may be null.
	 */
	protected GeofenceDelegate delegate;
}
