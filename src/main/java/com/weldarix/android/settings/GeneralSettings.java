/*
 * Holds app-wide switches, intervals, sizes and limits as public fields with defaults; every
 * duration is in milliseconds.
 */
package com.weldarix.android.settings;

public class GeneralSettings {

	/**
	 * Settings points its general section at this object by default.
	 */
	public static final GeneralSettings sharedInstance = new GeneralSettings();

	public boolean gps = false;
	public boolean wifi = false;
	public boolean beacon = true;
	public boolean engage = true;

	/**
	 * 60 * 1000 = 60,000 ms, which is one minute.
	 */
	public long alarmFrequency = 60 * 1000;
	
	public long usageUploadFrequency = 60 * 60 * 1000;
	public long usageUploadFrequencyViaWifi = 15 * 60 * 1000;

	public long accountDownloadFrequency = 60 * 60 * 1000;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; SettingsManager waits this long
	 * between periodic downloads.
	 */
	public long settingsDownloadFrequency = 24 * 60 * 60 * 1000;

	// tracker & events
	public boolean tracking = true;
	public boolean trackAppEvents = true;
	public boolean trackSDKAPICalls = true;
	public boolean trackSDKScreens  = true;
	public boolean eventUploadViaWifiOnly = false;
	public long eventUploadFrequency = 1 * 60 * 60 * 1000;
	public long eventUploadRetryInterval = 29 * 1000; 
	public int eventUploadBatchSize = 32;
	public int eventUploadMaxRetryTimes = 10;
	public int eventMaximumBufferSize = 256;
	
	// debug
	public boolean toast = false;
	public boolean debug = false;

	public GeneralSettings() {
	}

	/**
	 * Sets only the four locator switches; every other field keeps its declared default.
	 */
	public GeneralSettings(boolean gps, boolean wifi, boolean beacon,
			boolean engage) {
		super();
		this.gps = gps;
		this.wifi = wifi;
		this.beacon = beacon;
		this.engage = engage;
	}

}
