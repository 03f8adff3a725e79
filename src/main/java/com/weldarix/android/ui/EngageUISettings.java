/*
 * Adds settings for the Engage screens to the shared panel colours it inherits: alert titles and
 * messages for unavailable services, inbox labels and sections, screen and notification visibility
 * switches, and which availability checks to run and how often. A single static instance is
 * created on class load and every field is public and mutable.
 */
package com.weldarix.android.ui;

import com.weldarix.android.utils.Meta;

public class EngageUISettings extends BaseUISettings {
	/**
	 * Every caller using this reference reads and writes the same settings object.
	 */
	public static final EngageUISettings sharedInstance = new EngageUISettings();

	/**
	 * The alert titles and messages default to null until assigned.
	 */
	public String titleForGPSUnsupported;
	public String messageForGPSUnsupported;
	public String titleForGPSDisabled;
	public String messageForGPSDisabled;
	public String titleForInternetDisconnected;
	public String messageForInternetDisconnected;
	public String titleForBluetoothDisabled;
	public String messageForBluetoothDisabled;
	public String titleForBluetoothLEUnsupported;
	public String messageForBluetoothLEUnsupported;
	/**
	 * Empty by default, unlike inboxTitle, which has a text.
	 */
	public String appLabel = "";
	public String inboxTitle = "Inbox";

	public String logoImage;

	public boolean engageMainScreenAsRoot = true;
	public boolean showGenderAndLanguage = false;
	public boolean showProfile = false;
	public boolean showAccount = true;
	public boolean viewNotificationInBrowser = true;

    public String emailHint = "Email";

	@Meta(help = "List of preferred languages. Uses ISO 639-1 Code")
    public String[] languages = new String[]{"EN", "FR"};

	/**
	 * Each entry names one section; the default single "All" entry gives one section.
	 */
	@Meta(help = "If inboxSections is set to a multiple item array, the Engage Inbox will show a bottom bar with multiple tabs, with each tab being one section. Acceptable sections are 'All', 'Unexpired', 'Expired', 'Unviewed', 'Viewed', 'Favorite'.")
	public String[] inboxSections = new String[]{"All"};

	/**
	 * Parallel to inboxSections: the title at index i labels the section at index i, so both
	 * defaults hold one matching "All".
	 */
	@Meta(help = "Refer to inboxSections. This array must have the same length as inboxSections.")
	public String[] inboxSectionTitles = new String[]{"All"};

	public boolean showNotificationShare = true;
	public boolean showNotificationFavorite = true;
	public boolean showNotificationDelete = true;

	@Meta(help = "If we show settings icon in Inbox screen.")
	public boolean showNotificationSettings = false;

	/**
	 * Off by default, while the foreground variant below is on.
	 */
	@Meta(help = "An alert will be shown only once for each service during the entire app lifecyle")
	public boolean showServiceAlertJustOnce = false;

	@Meta(help = "Every time the app becomes foreground, an alert will be shown if any service is unavaiable")
	public boolean showServiceAlertJustOnceInForeground = true;

    /**
     * All availability checks start off and must be switched on one by one.
     */
    public boolean checkService = false;
    public boolean checkInternetConnection = false;
    public boolean checkBeaconAvailability = false;
    public boolean checkGPSAvailability = false;
    public boolean checkBluetoothOn = false;

	@Meta(help = "iOS only")
    public boolean checkBackgroundFetchStatus = false;
    /**
     * Stored as a long with a default of 60000.
     */
    public long checkAvailabilityFrequency = 60000L;

	@Meta(help = "Android only")
	public boolean fullScreenActivity = false;

}
