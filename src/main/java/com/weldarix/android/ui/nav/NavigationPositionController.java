package com.weldarix.android.ui.nav;

import com.weldarix.android.activity.navigate.MapFragment;
import com.weldarix.android.navigation.NavigationPosition;

/**
 * Feeds NavigationManager's positions to the map.
 */
public class NavigationPositionController {

	/**
	 * The last position on a floor, null before the first one.
	 */
	public NavigationPosition validPosition;

	public NavigationPositionController(MapFragment fragment, NavigationDrawableController drawableController) {
		throw new UnsupportedOperationException("issue 10");
	}

	public void registerListener() {
		throw new UnsupportedOperationException("issue 10");
	}

	public void removeListener() {
		throw new UnsupportedOperationException("issue 10");
	}
}
