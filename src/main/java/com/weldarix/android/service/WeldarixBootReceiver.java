package com.weldarix.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import com.weldarix.android.app.App;
import com.weldarix.android.app.AppLaunchMode;
import com.weldarix.android.settings.Settings;

/**
 * The receiver receives device boot event and marks the app launch mode as
 * boot.
 */
public class WeldarixBootReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = "WeldarixBootReceiver";

	public WeldarixBootReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only boot completion is handled. Any other action leaves the launch mode untouched.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Check if the receiver was invoked as a result of the device
			// booting.
			Log.i(TAG, "Boot completed.");
			if (Settings.sharedInstance().generalSettings.toast) {
				Toast.makeText(context, "Boot completed ", Toast.LENGTH_SHORT)
						.show();
			}
			// Setting BOOT here matters because the engage service keeps an existing launch mode
			// and only picks its own when none is set.
			App.sharedInstance().setLaunchMode(AppLaunchMode.BOOT);
		}
	}

}
