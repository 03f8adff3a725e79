/*
 * Observer callbacks for notification changes: an addition, an update with old and new versions, a
 * removal, a bulk change, and a label added or removed.
 */
package com.weldarix.android.notification;

public interface NotificationListener {
	public void onNotificationAdded(Notification ntf);
	public void onNotificationUpdated(Notification oldNotification, Notification newNotification);
	public void onNotificationRemoved(Notification ntf);
	public void onNotificationsChanged();
	
	public void onNotificationLabeled(Notification ntf, String label, boolean added);
}
