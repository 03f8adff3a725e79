package com.weldarix.android.ui.nav;

import com.weldarix.android.store.StoreMapStyle;
import com.weldarix.android.ui.BaseUISettings;

/**
 * The look of the map screen.
 */
public class NavigationUISettings extends BaseUISettings {
	public static final NavigationUISettings sharedInstance = new NavigationUISettings();

	public StoreMapStyle mapStyle = StoreMapStyle.sharedInstance;

	public NavigationUISettings() {
	}
}
