package com.weldarix.android.push;

/**
 * The push section of Settings.
 */
public class GcmSettings {

	public static final GcmSettings sharedInstance = new GcmSettings();

}
