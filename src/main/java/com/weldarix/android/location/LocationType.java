package com.weldarix.android.location;

/**
 * The kinds of {@link Location}.
 */
public enum LocationType {
	GPS, WIFI
}
