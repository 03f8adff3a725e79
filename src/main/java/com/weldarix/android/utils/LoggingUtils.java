package com.weldarix.android.utils;

import android.util.Log;

/**
 * Log lines by area, each area under its own tag.
 */
public class LoggingUtils {

	private static final String TAG = "Engage";

	public static void logSystem(String message) {
		Log.i(TAG + "System", message);
	}

	public static void logUser(String message) {
		Log.i(TAG + "User", message);
	}

	public static void logNotification(String message) {
		Log.i(TAG + "Notification", message);
	}

	public static void logNav(String message) {
		Log.i(TAG + "Nav", message);
	}

	public static void logBeacon(String message) {
		Log.i(TAG + "Beacon", message);
	}

	public static void logDebug(String message) {
		Log.d(TAG + "Debug", message);
	}
}
