package com.weldarix.android.navigation;

/**
 * The host app's source of markers.
 */
public interface NavigationMarkerDelegate {

    /**
     * The marker with this id, or null when there is none.
     */
    NavigationMarker getMarker(long markerId);
}
