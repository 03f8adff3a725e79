package com.weldarix.android.service;

import static com.weldarix.android.client.SdkServerCase.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.weldarix.android.app.App;
import com.weldarix.android.app.AppLaunchMode;
import com.weldarix.android.example.SdkTestApp;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.SystemUtils;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Jobs S12 (launch modes, alarms) and S13 (locale), started the way the system starts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class LaunchModeTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private AppLaunchMode startWith(Intent intent) {
		App.sharedInstance().setLaunchMode(null);
		Robolectric.buildService(WeldarixEngage.class).create().get().onStartCommand(intent, 0, 1);
		return App.sharedInstance().getLaunchMode();
	}

	@Test
	public void eachStartRecordsItsMode() {
		Intent tap = shadowOf(app).getNextStartedService();
		assertEquals(AppLaunchMode.TAP, startWith(tap));

		// the wake-up alarm that the start set through the delegate
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm wakeup = alarms.getNextScheduledAlarm();
		assertEquals(Settings.sharedInstance().generalSettings.alarmFrequency, wakeup.getIntervalMs());
		Intent alarm = shadowOf(wakeup.operation).getSavedIntent();
		assertNotNull(app.getPackageManager().resolveService(alarm, 0));
		assertEquals(AppLaunchMode.ALARM, startWith(alarm));

		// the restart alarm's intent would otherwise match the wake-up one and keep its extras
		wakeup.operation.cancel();
		WeldarixEngage.setupAutoRestart(app, null, 5000);
		Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AppLaunchMode.RESTART, startWith(restart));

		// a sticky restart by the system brings no intent
		assertEquals(AppLaunchMode.OS, startWith(null));
		Intent unknown = new Intent(tap).putExtra(SystemUtils.getIntentExtraName("intent.extra.launchmode"), "SOMETHING");
		assertEquals(AppLaunchMode.OS, startWith(unknown));

		App.sharedInstance().setLaunchMode(null);
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// a recorded mode is kept by later starts
		Robolectric.buildService(WeldarixEngage.class).create().get().onStartCommand(tap, 0, 1);
		assertEquals(AppLaunchMode.BOOT, App.sharedInstance().getLaunchMode());
	}

	@Test
	public void localeBroadcastUpdatesAppLocale() {
		assertEquals(Locale.US, App.sharedInstance().getSysLocale());
		RuntimeEnvironment.setQualifiers("fr-rCA");
		send(new Intent(Intent.ACTION_LOCALE_CHANGED));
		assertEquals(Locale.CANADA_FRENCH, App.sharedInstance().getSysLocale());
	}
}
