package com.weldarix.android.engage;

/**
 * The engage section of Settings.
 */
public class EngageSettings {

	public static final EngageSettings sharedInstance = new EngageSettings();

}
