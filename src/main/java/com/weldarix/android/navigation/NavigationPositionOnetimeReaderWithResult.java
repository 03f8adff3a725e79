/*
 * Callback of a one-time position read, given the position together with its status.
 */
package com.weldarix.android.navigation;

/**
 * Answered once by NavigationManager.readCurrentNavigationPositionWithResult.
 */
public interface NavigationPositionOnetimeReaderWithResult {
	public void onResult(NavigationPositionOnetimeResult result);
}
