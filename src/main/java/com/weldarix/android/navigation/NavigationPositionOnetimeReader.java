package com.weldarix.android.navigation;

/**
 * Answered once by NavigationManager.readCurrentNavigationPosition.
 */
public interface NavigationPositionOnetimeReader {
	/**
	 * @param position the first position on a floor, or null when none came in time.
	 */
	public void onNavigationPositionDetermined(NavigationPosition position);
}
