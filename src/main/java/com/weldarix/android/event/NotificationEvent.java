/*
 * Records something that happened to a notification: its type, the three ids copied from the
 * notification, when the notification was sent and when the event occurred. The public constructor
 * flattens a Notification through the private one, mapping notification.timeStamp to sentTime. The
 * empty constructor leaves every field at its default.
 */
package com.weldarix.android.event;

import com.weldarix.android.notification.Notification;

import java.util.Date;

public class NotificationEvent {

	public NotificationEventType type;
	public long campaignId;
	public long contentId;
	public long notificationId;
	public Date sentTime;
	public Date timeStamp;

	public NotificationEvent() {
	}
	
	/**
	 * The notification's fields are read directly, so a null notification throws
	 * NullPointerException before any field is set.
	 */
	public NotificationEvent(NotificationEventType type, Notification notification, Date timeStamp) {
		this(type, notification.campaignId, notification.contentId, notification.notificationId, notification.timeStamp, timeStamp);
	}

	private NotificationEvent(NotificationEventType type, long campaignId, long contentId, long notificationId, Date sentTime, Date timeStamp) {
		this.type = type;
		this.campaignId = campaignId;
		this.contentId = contentId;
		this.notificationId = notificationId;
		this.sentTime = sentTime;
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString() {
		return "NotificationEvent [type=" + type + ", campaignId="
				+ campaignId + ", contentId=" + contentId + ", notificationId="
				+ notificationId + ", sentTime=" + sentTime + ", timeStamp="
				+ timeStamp + "]";
	}
}
