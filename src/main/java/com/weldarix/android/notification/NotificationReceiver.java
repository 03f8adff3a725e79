/*
 * Handles the broadcast whose action is the app package name plus ".notification". It reads the
 * JSON payload extra and looks up the matching notification through NotificationManager. When the
 * general toast setting is on, it shows the title as a long toast, then passes the notification to
 * the manager's viewNotification.
 */
package com.weldarix.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.SystemUtils;

public class NotificationReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationReceiver";
	private static final String RECEIVER_INTENT_POSTFIX = ".notification";

	public static String getIntentAction() {
		return SystemUtils.getApplication().getPackageName() + RECEIVER_INTENT_POSTFIX;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive intent " + intent);
		NotificationPayload payload = NotificationUtils.getNotificationPayload(intent);
		// NotificationUtils returns null when the payload cannot be read, so the broadcast is
		// logged and dropped.
		if (payload == null) {
			Log.e(TAG, "No notification payload from intent " + intent);
			return;
		}

		Notification ntf = NotificationManager.sharedInstance().getNotification(payload);
		// A payload with no matching notification is logged, and no toast or view follows.
		if (ntf == null) {
			Log.e(TAG, "Can't find notification with payload " + payload);
			return;
		}

		if (Settings.sharedInstance().generalSettings.toast) {
			Toast.makeText(SystemUtils.getApplication(), ntf.title, Toast.LENGTH_LONG).show();
		}

		NotificationManager.sharedInstance().viewNotification(ntf);
	}
}
