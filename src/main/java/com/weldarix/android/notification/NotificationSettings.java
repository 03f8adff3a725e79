/*
 * Default notification settings with a shared instance: default sound and icon names, a vibrate
 * pattern left null, at most 100 notifications, processing every hour, auto removal of expired
 * notifications after one day, and detailed event upload turned on.
 */
package com.weldarix.android.notification;

import android.text.format.DateUtils;

public class NotificationSettings {
	public final static NotificationSettings sharedInstance = new NotificationSettings();
	
	public static final String DEFAULT_SOUND_FILE = "el_ntf";
	public static final String DEFAULT_SMALL_ICON_FILE = "el_ntf_s";
	public static final String DEFAULT_LARGE_ICON_FILE = "el_ntf_l";

	public String defaultSound;
	public String defaultSmallIcon;
	public String defaultLargeIcon;
	public long[] defaultVibratePattern;
	public int maxNotifications;
	public long notificationProcessFrequency;
	public long autoRemoveExpiredNotificationsAfter;
	public boolean uploadDetailNotificationEvent;
	
	public NotificationSettings() {
		defaultSound = DEFAULT_SOUND_FILE;
		
		defaultSmallIcon = DEFAULT_SMALL_ICON_FILE;
		defaultLargeIcon = DEFAULT_LARGE_ICON_FILE;
		
		maxNotifications = 100;
		
		// DateUtils constants are in milliseconds: 3,600,000 for an hour and 86,400,000 for a day.
		notificationProcessFrequency = DateUtils.HOUR_IN_MILLIS;

		autoRemoveExpiredNotificationsAfter = DateUtils.DAY_IN_MILLIS;
		
		uploadDetailNotificationEvent = true;
	}
}
