package com.weldarix.android.geofence;

/**
 * The host app's hooks into GeofenceManager.
 */
public interface GeofenceDelegate {
}
