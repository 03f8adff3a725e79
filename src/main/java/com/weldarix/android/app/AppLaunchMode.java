package com.weldarix.android.app;

/**
 * How the process was started: by the user (TAP), by the wake-up alarm (ALARM), by the auto
 * restart alarm (RESTART), after the device booted (BOOT), or by the system re-creating the
 * sticky service (OS).
 */
public enum AppLaunchMode {
	TAP,
	ALARM,
	RESTART,
	BOOT,
	OS
}
