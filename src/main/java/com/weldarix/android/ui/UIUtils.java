package com.weldarix.android.ui;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.weldarix.android.navigation.NavigationPositionOnetimeReaderWithResult;
import com.weldarix.android.notification.Notification;
import com.weldarix.android.notification.NotificationManager;
import com.weldarix.android.notification.NotificationReceiver;
import com.weldarix.android.notification.NotificationSettings;
import com.weldarix.android.notification.NotificationUtils;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreDownloadCallback;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.store.StoreRepoDownloadToken;
import com.weldarix.android.utils.SystemUtils;

public class UIUtils {

	private static final String TAG = "UIUtils";

	private static final String CHANNEL_ID = "engage";

	/**
	 * Shows the notification in the system tray under its systemId. Its icon and sound are the
	 * drawable and raw resources that the notification names, else the settings' defaults; a tap
	 * broadcasts the notification's payload to NotificationReceiver.
	 */
	public static void showNotification(Notification notification) {
		Application app = SystemUtils.getApplication();
		NotificationSettings settings = Settings.sharedInstance().notificationSettings;
		android.app.NotificationManager tray = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			tray.createNotificationChannel(new NotificationChannel(CHANNEL_ID, app.getApplicationInfo().loadLabel(app.getPackageManager()),
					android.app.NotificationManager.IMPORTANCE_DEFAULT));
		}

		Intent tap = new Intent(NotificationReceiver.getIntentAction()).setPackage(app.getPackageName());
		NotificationUtils.putNotificationPayload(notification.getPayload(), tap);
		PendingIntent contentIntent = PendingIntent.getBroadcast(app, notification.systemId, tap,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		int icon = resource(app, notification.icon, "drawable");
		if (icon == 0) {
			icon = resource(app, settings.defaultSmallIcon, "drawable");
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
				.setSmallIcon(icon != 0 ? icon : app.getApplicationInfo().icon)
				.setContentTitle(notification.title)
				.setContentText(notification.secondLine)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		if (notification.sound != null) {
			int sound = resource(app, notification.sound, "raw");
			if (sound == 0) {
				sound = resource(app, settings.defaultSound, "raw");
			}
			builder.setSound(sound != 0 ? Uri.parse("android.resource://" + app.getPackageName() + "/" + sound)
					: android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
		}
		if (notification.vibrate != null) {
			if (settings.defaultVibratePattern != null) {
				builder.setVibrate(settings.defaultVibratePattern);
			} else {
				builder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
			}
		}
		tray.notify(notification.systemId, builder.build());
	}

	/**
	 * Labels the notification viewed and opens its URL in the browser when the settings ask so.
	 */
	public static void viewNotification(Notification notification) {
		NotificationManager.sharedInstance().labelNotification(notification, Notification.LABEL_VIEWED, true);
		if (notification.url != null && !notification.url.isEmpty()
				&& Settings.sharedInstance().engageUISettings.viewNotificationInBrowser) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				SystemUtils.getApplication().startActivity(view);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "nothing opens " + notification.url, e);
			}
		}
	}

	private static int resource(Context context, String name, String type) {
		return name == null || name.isEmpty() ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * The repo already held, else null and a download that answers the callback.
	 */
	public static StoreRepo refreshStoreRepo(FragmentActivity activity, StoreRepoDownloadToken token, boolean force,
			boolean showProgress, StoreDownloadCallback callback) {
		throw new UnsupportedOperationException("issue 10");
	}

	public static void getUserLocation(FragmentActivity activity, boolean visible, boolean showProgress,
			NavigationPositionOnetimeReaderWithResult reader) {
		throw new UnsupportedOperationException("issue 10");
	}
}
