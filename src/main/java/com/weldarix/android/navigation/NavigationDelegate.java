package com.weldarix.android.navigation;

import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.WifiPosition;

/**
 * Told of everything before NavigationManager's listeners, and asked whether a position that no
 * local store data knows is sent to the server to find the store.
 */
public interface NavigationDelegate extends NavigationListener {
	public boolean shouldSendRequestToCheckWhereAmIWithBeaconPosition(BeaconPosition position);

	public boolean shouldSendRequestToCheckWhereAmIWithWifiPosition(WifiPosition position);
}
