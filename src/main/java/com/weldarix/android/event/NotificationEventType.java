package com.weldarix.android.event;

/**
 * What happened to a notification, as sent to the server in a NotificationEvent.
 */
public enum NotificationEventType {
	Received,
	Replaced,
	Favorited,
	Unfavorited,
	Viewed,
	Removed,
	Purged
}
