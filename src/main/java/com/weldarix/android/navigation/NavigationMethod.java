package com.weldarix.android.navigation;

/**
 * Which locator feeds the navigation.
 */
public enum NavigationMethod {
	BEACON, WIFI
}
