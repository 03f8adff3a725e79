package com.weldarix.android.ui;

import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.weldarix.android.R;
import com.weldarix.android.navigation.NavigationManager;
import com.weldarix.android.navigation.NavigationPositionOnetimeReaderWithResult;
import com.weldarix.android.navigation.NavigationPositionOnetimeResult;
import com.weldarix.android.notification.Notification;
import com.weldarix.android.notification.NotificationManager;
import com.weldarix.android.notification.NotificationReceiver;
import com.weldarix.android.notification.NotificationSettings;
import com.weldarix.android.notification.NotificationUtils;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.store.StoreDownloadCallback;
import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.store.StoreRepoDownloadToken;
import com.weldarix.android.utils.SystemUtils;

public class UIUtils {

	private static final String TAG = "UIUtils";

	/**
	 * Shows the notification in the system tray under its systemId, with the settings' small icon.
	 * Its sound is the raw resource that the notification names, else the settings' default, else
	 * the system's; a tap broadcasts the notification's payload to NotificationReceiver. The app
	 * targets SDK 23, so the notification carries its own sound and vibration and needs no channel.
	 */
	public static void showNotification(Notification notification) {
		Application app = SystemUtils.getApplication();
		NotificationSettings settings = Settings.sharedInstance().notificationSettings;
		android.app.NotificationManager tray = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent tap = new Intent(NotificationReceiver.getIntentAction()).setPackage(app.getPackageName());
		NotificationUtils.putNotificationPayload(notification.getPayload(), tap);
		PendingIntent contentIntent = PendingIntent.getBroadcast(app, notification.systemId, tap, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
				.setSmallIcon(resource(app, settings.defaultSmallIcon, "drawable"))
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
	 * How long getUserLocation waits for a position, in ms.
	 */
	private static final long USER_LOCATION_TIMEOUT = 10000;

	/**
	 * The repo already held, else null and a download that answers the callback. A forced refresh
	 * always downloads. showProgress shows a progress dialog on the activity until the answer.
	 */
	public static StoreRepo refreshStoreRepo(final FragmentActivity activity, StoreRepoDownloadToken token, boolean force,
			boolean showProgress, final StoreDownloadCallback callback) {
		StoreRepo repo = StoreManager.sharedInstance().getStoreRepositoryWithToken(token);
		if (repo != null && !force) {
			return repo;
		}
		final ProgressDialog progress = showProgress(activity, showProgress);
		StoreManager.sharedInstance().downloadStoreRepository(token, false, new StoreDownloadCallback() {
			@Override
			public void onDownloadProgress(int percent) {
				callback.onDownloadProgress(percent);
			}

			@Override
			public void onStoreRepoDownloaded(StoreRepo repo) {
				dismiss(activity, progress);
				callback.onStoreRepoDownloaded(repo);
			}

			@Override
			public void onStoreRepoDownloadFailed(StoreRepoDownloadToken token, Throwable error, String details) {
				dismiss(activity, progress);
				callback.onStoreRepoDownloadFailed(token, error, details);
			}
		});
		return null;
	}

	/**
	 * Reads the user's position once through NavigationManager. The reader gets a position only
	 * when it is on a floor of a store; a progress dialog shows meanwhile when the caller is
	 * visible and asks for it.
	 */
	public static void getUserLocation(final FragmentActivity activity, boolean visible, boolean showProgress,
			final NavigationPositionOnetimeReaderWithResult reader) {
		final ProgressDialog progress = showProgress(activity, visible && showProgress);
		NavigationManager.sharedInstance().readCurrentNavigationPositionWithResult(new NavigationPositionOnetimeReaderWithResult() {
			@Override
			public void onResult(NavigationPositionOnetimeResult result) {
				dismiss(activity, progress);
				if (result.position != null && !result.position.isOnFloor()) {
					result = new NavigationPositionOnetimeResult(null, result.status);
				}
				reader.onResult(result);
			}
		}, USER_LOCATION_TIMEOUT);
	}

	@SuppressWarnings("deprecation")
	private static ProgressDialog showProgress(FragmentActivity activity, boolean show) {
		if (!show || activity == null || activity.isFinishing()) {
			return null;
		}
		return ProgressDialog.show(activity, null, activity.getString(R.string.nl_map_progress), true);
	}

	private static void dismiss(FragmentActivity activity, ProgressDialog progress) {
		if (progress != null && progress.isShowing() && !activity.isFinishing()) {
			progress.dismiss();
		}
	}
}
