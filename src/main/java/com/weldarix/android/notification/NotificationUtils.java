/*
 * Carries a Notification or its NotificationPayload through an Intent as a JSON string, each in
 * its own extra, with JacksonUtils doing the conversion. The get methods log and return null when
 * deserialization throws. The put methods log and leave the intent without the extra when
 * serialization throws. A sender and a receiver must use the matching put and get pair, because
 * the two extras use different keys and classes.
 */
package com.weldarix.android.notification;

import android.content.Intent;
import android.util.Log;

import com.weldarix.android.utils.JacksonUtils;

public class NotificationUtils {
	private static final String TAG = "NotificationUtils";

	/**
	 * The two keys differ, so one intent can carry both the full notification and its payload.
	 */
	public static final String NOTIFICATION_EXTRA = "com.weldarix.android.intent.extra.ntf";
	public static final String NOTIFICATION_PAYLOAD_EXTRA = "com.weldarix.android.intent.extra.ntfpayload";

	public static Notification getNotification(Intent intent) {
		// getStringExtra gives null when the extra is absent, and that null is passed on to
		// JacksonUtils.
		String jsonString = intent.getStringExtra(NOTIFICATION_EXTRA);

		Notification ntf = null;
		try {
			ntf = JacksonUtils.deserialize(jsonString, Notification.class);
		} catch (Exception e) {
			Log.e(TAG, "failed to get notification from intent, intent = " + intent, e);
		}

		return ntf;
	}

	public static void putNotification(Notification ntf, Intent intent) {
		try {
			// The extra is added only after serialization succeeds, so a failure adds nothing to
			// the intent.
			String jsonString = JacksonUtils.serialize(ntf);
			intent.putExtra(NOTIFICATION_EXTRA, jsonString);
		} catch (Exception e) {
			Log.e(TAG, "failed to put notification to intent, intent = " + intent, e);
		}
	}

	public static NotificationPayload getNotificationPayload(Intent intent) {
		String jsonString = intent.getStringExtra(NOTIFICATION_PAYLOAD_EXTRA);

		NotificationPayload payload = null;
		try {
			payload = JacksonUtils.deserialize(jsonString, NotificationPayload.class);
		} catch (Exception e) {
			Log.e(TAG, "failed to get notification payload from intent, intent = " + intent, e);
		}

		return payload;
	}

	public static void putNotificationPayload(NotificationPayload payload, Intent intent) {
		try {
			String jsonString = JacksonUtils.serialize(payload);
			intent.putExtra(NOTIFICATION_PAYLOAD_EXTRA, jsonString);
		} catch (Exception e) {
			Log.e(TAG, "failed to put notification payload to intent, intent = " + intent, e);
		}
	}
}
