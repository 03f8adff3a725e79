/*
 * No-op NotificationDelegate: each of its three callbacks ignores the notification and returns
 * false.
 */
package com.weldarix.android.notification;

public class DefaultNotificationDelegate implements NotificationDelegate {
	
	@Override
	public boolean processNotification(Notification ntf) {
		return false;
	}

	@Override
	public boolean showNotification(Notification ntf) {
		return false;
	}

	@Override
	public boolean viewNotification(Notification ntf) {
		return false;
	}
}
