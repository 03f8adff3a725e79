package com.weldarix.android.ui.nav;

import com.weldarix.android.activity.navigate.MapFragment;
import com.weldarix.android.navigation.DefaultNavigationDelegate;
import com.weldarix.android.navigation.NavigationManager;
import com.weldarix.android.navigation.NavigationPosition;

/**
 * Feeds NavigationManager's positions to the map: while registered it keeps navigation started and
 * hands each position on a floor of the map's store to the drawable controller. Of the listener's
 * events it needs only the positions; the others are the default delegate's no-ops.
 */
public class NavigationPositionController extends DefaultNavigationDelegate {

	/**
	 * The last position on a floor, null before the first one.
	 */
	public NavigationPosition validPosition;

	private final MapFragment fragment;
	private final NavigationDrawableController drawableController;
	private boolean registered;

	public NavigationPositionController(MapFragment fragment, NavigationDrawableController drawableController) {
		this.fragment = fragment;
		this.drawableController = drawableController;
	}

	/**
	 * Starts navigation and listens to it; the position already known, if any, is handed on at
	 * once. A second call without removeListener does nothing.
	 */
	public void registerListener() {
		if (registered) {
			return;
		}
		registered = true;
		NavigationManager manager = NavigationManager.sharedInstance();
		manager.addListener(this);
		manager.startNavigation();
		NavigationPosition current = manager.getNavigationPosition();
		if (current != null) {
			onNewNavigationPosition(current);
		}
	}

	/**
	 * Stops listening and balances the start of registerListener.
	 */
	public void removeListener() {
		if (!registered) {
			return;
		}
		registered = false;
		NavigationManager manager = NavigationManager.sharedInstance();
		manager.removeListener(this);
		manager.stopNavigation();
	}

	@Override
	public void onNewNavigationPosition(NavigationPosition position) {
		if (fragment.getActivity() != null && position.isOnFloor() && position.store.id == drawableController.repo.store.id) {
			validPosition = position;
			drawableController.updateUserPosition(position);
		}
	}
}
