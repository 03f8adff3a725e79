package com.weldarix.android.geofence;

/**
 * The geofence part of an EngageEventResponse.
 */
public class GeofenceUpdate {
}
