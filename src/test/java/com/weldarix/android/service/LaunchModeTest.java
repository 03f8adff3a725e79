package com.weldarix.android.service;

import static com.weldarix.android.client.SdkServerCase.send;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.weldarix.android.app.App;
import com.weldarix.android.app.AppLaunchMode;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.SystemUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Launch modes, alarms and the locale, started the way the system starts them.
 */
@RunWith(RobolectricTestRunner.class)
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
	public void firedAlarmsStartTheServiceAsAlarmAndRestart() {
		// the repeating wake-up alarm that the start set through the delegate, and a restart alarm
		WeldarixEngage.setupAutoRestart(app, null, 5000);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(2, set.size());
		assertEquals(Settings.sharedInstance().generalSettings.alarmFrequency, set.get(0).getIntervalMs());
		shadowOf(app).clearStartedServices();
		Set<AppLaunchMode> modes = EnumSet.noneOf(AppLaunchMode.class);
		for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
			alarms.fireAlarm(alarm);
			Intent fired = shadowOf(app).getNextStartedService();
			// the host refuses a service intent that names neither a package nor a class
			assertEquals(app.getPackageName(), fired.getPackage());
			modes.add(startWith(fired));
		}
		assertEquals(EnumSet.of(AppLaunchMode.ALARM, AppLaunchMode.RESTART), modes);
	}

	@Test
	public void localeBroadcastUpdatesAppLocale() {
		assertEquals(Locale.US, App.sharedInstance().getSysLocale());
		RuntimeEnvironment.setQualifiers("fr-rCA");
		send(new Intent(Intent.ACTION_LOCALE_CHANGED));
		assertEquals(Locale.CANADA_FRENCH, App.sharedInstance().getSysLocale());
	}
}
