/*
 * Keeps a sticky background service running and records how the app process was started. Each
 * entry point builds a start intent with an AppLaunchMode name in an extra: TAP from the
 * application class, ALARM from a repeating alarm, and RESTART from a one-shot alarm.
 * onStartCommand reads that extra and stores the mode in App only while no mode is set yet. So the
 * first start seen in a process wins, and that includes BOOT if the boot receiver ran first.
 */
package com.weldarix.android.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.weldarix.android.app.App;
import com.weldarix.android.app.AppLaunchMode;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.SystemUtils;

/**
 * Service for holding locator engage.
 */
public class WeldarixEngage extends Service {

	private static final String SERVICE_INTENT = "engage.service";

	private static final String LAUNCHMODE_EXTRA = "intent.extra.launchmode";

	private static final String TAG = "WeldarixEngage";

	public WeldarixEngage() {
	}

	/**
	 * Starts the service by explicit class, tagged with launch mode TAP.
	 */
	public static void startServiceFromApplicationClass(Application appInstance) {
		Intent serviceIntent = new Intent(appInstance, WeldarixEngage.class);
		serviceIntent.putExtra(SystemUtils.getIntentExtraName(LAUNCHMODE_EXTRA),
				AppLaunchMode.TAP.name());
		appInstance.startService(serviceIntent);
	}

	/**
	 * Setup app's background service wake up interval. This should be called by
	 * your app.
	 */
	public static void setupBackgroundServiceWakeup(Context context, long wakeupInterval) {
		// The intent is by action name, limited to the app's package: the system refuses a
		// service intent that names neither a package nor a class.
		Intent serviceIntent = new Intent(
				SystemUtils.getIntentActionName(SERVICE_INTENT)).setPackage(context.getPackageName());
		serviceIntent.putExtra(SystemUtils.getIntentExtraName(LAUNCHMODE_EXTRA),
				AppLaunchMode.ALARM.name());

		// Extras are not part of PendingIntent matching; the RESTART pending intent below has its
		// own request code (1), so the two keep their own extras and alarms.
		PendingIntent pintent = PendingIntent.getService(context, 0,
				serviceIntent, 0);
		AlarmManager alarm = (AlarmManager)context
				.getSystemService(Context.ALARM_SERVICE);
		// The first firing is now and later ones come every wakeupInterval milliseconds;
		// RTC_WAKEUP wakes a sleeping device. A later call with the same request code and an equal
		// intent gets the same PendingIntent, so its alarm replaces the earlier one.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				wakeupInterval, pintent);
	}

	public static void setupAutoRestart(Context context, Activity restartActivity, long restartDelay) {
		PendingIntent pintent;
		// With an activity, the alarm relaunches it using its current intent, and
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
		if(restartActivity != null) {
			pintent = PendingIntent.getActivity(context, 0, restartActivity.getIntent(),
					PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			Intent serviceIntent = new Intent(
					SystemUtils.getIntentActionName(SERVICE_INTENT)).setPackage(context.getPackageName());
			serviceIntent.putExtra(SystemUtils.getIntentExtraName(LAUNCHMODE_EXTRA),
					AppLaunchMode.RESTART.name());
			pintent = PendingIntent.getService(context, 1,
					serviceIntent, 0);
		}

		AlarmManager alarm = (AlarmManager)context
				.getSystemService(Context.ALARM_SERVICE);
		// This is a one-shot alarm at now plus restartDelay, so a delay of 5000 fires five seconds
		// later. RTC does not wake the device, so the alarm fires once the device is next awake.
		alarm.set(AlarmManager.RTC, System.currentTimeMillis() + restartDelay, pintent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later starts and alarm wakeups leave an existing launch mode untouched and only keep the
		// service alive.
		if(App.sharedInstance().getLaunchMode() == null) {
			int pid = android.os.Process.myPid();
			// When the system restarts a sticky service it passes a null intent; that case, like a
			// missing extra, ends up as OS.
			String startModeText = intent == null ? null : intent.getStringExtra(SystemUtils.getIntentExtraName(LAUNCHMODE_EXTRA));
			AppLaunchMode startMode = AppLaunchMode.OS;
			// valueOf throws for a name that is not an AppLaunchMode constant, and the empty catch
			// then keeps the OS default.
			try {
				startMode = (startModeText == null) ? AppLaunchMode.OS : AppLaunchMode.valueOf(startModeText);
			} catch (Exception e) {
			}
			App.sharedInstance().setLaunchMode(startMode);

			Log.i(TAG, "onStartCommand, intent = " + intent + ", flags = " + flags + ", startId = " + startId + ", startMode = " + startMode);
			if (Settings.sharedInstance().generalSettings.toast) {
				Toast.makeText(this, "Service start (" + startMode + "," + pid + ","+ flags+ ","+ startId + ")", Toast.LENGTH_LONG).show();
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
}
