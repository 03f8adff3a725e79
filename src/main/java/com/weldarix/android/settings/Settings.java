/*
 * Groups every module's settings into one object, which SettingsManager loads from and saves to a
 * JSON file and replaces when a download arrives. Each section starts as that module's shared
 * instance, so a newly constructed Settings carries the modules' defaults.
 */
package com.weldarix.android.settings;

import com.weldarix.android.client.ClientSettings;
import com.weldarix.android.engage.EngageSettings;
import com.weldarix.android.locator.beacon.BeaconSettings;
import com.weldarix.android.locator.gps.GPSSettings;
import com.weldarix.android.locator.wifi.WifiSettings;
import com.weldarix.android.navigation.NavigationSettings;
import com.weldarix.android.notification.NotificationSettings;
import com.weldarix.android.push.GcmSettings;
import com.weldarix.android.store.StoreSettings;
import com.weldarix.android.ui.EngageUISettings;
import com.weldarix.android.ui.nav.NavigationUISettings;

public class Settings {

	/**
	 * SettingsManager sends this number when it asks the server for updates, and it ignores any
	 * download whose version is 0.
	 */
	public int version = 0;

	public GeneralSettings generalSettings = GeneralSettings.sharedInstance;

	public ClientSettings clientSettings = ClientSettings.sharedInstance;
	public GcmSettings gcmSettings = GcmSettings.sharedInstance;
	
	public GPSSettings gpsSettings = GPSSettings.sharedInstance;
	public BeaconSettings beaconSettings = BeaconSettings.sharedInstance;
	public WifiSettings wifiSettings = WifiSettings.sharedInstance;
	public NotificationSettings notificationSettings = NotificationSettings.sharedInstance;
	public EngageSettings engageSettings = EngageSettings.sharedInstance;
	public EngageUISettings engageUISettings = EngageUISettings.sharedInstance;
	public StoreSettings storeSettings = StoreSettings.sharedInstance;

	public NavigationSettings navigationSettings = NavigationSettings.sharedInstance;
	public NavigationUISettings navigationUISettings = NavigationUISettings.sharedInstance;

	public Settings() {
	}

	/**
	 * Returns the manager's current object, which is swapped after each accepted download, so
	 * callers should re-read it rather than keep it. Throws IllegalStateException before
	 * SettingsManager.init has run.
	 */
	public static Settings sharedInstance() {
		return SettingsManager.sharedSettings();
	}

	@Override
	public String toString() {
		return "Settings(" + version + ")";
	}

}
