/*
 * Kinds of push message; Noop is the PushNotification default.
 */
package com.weldarix.android.notification;

public enum PushNotificationType {
	NTF,
	Account,
	Settings,
	Log,
	Recall,
	Noop,
	StoreRepo
}
