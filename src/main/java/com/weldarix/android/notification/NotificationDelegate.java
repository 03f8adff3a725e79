/*
 * Callbacks for processing, showing and viewing a notification, each returning a boolean.
 */
package com.weldarix.android.notification;

public interface NotificationDelegate {
	public abstract boolean processNotification(Notification ntf);

	public abstract boolean showNotification(Notification ntf);

	public abstract boolean viewNotification(Notification ntf);
}
