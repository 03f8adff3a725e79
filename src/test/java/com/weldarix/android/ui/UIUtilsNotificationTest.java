package com.weldarix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.weldarix.android.example.SdkTestApp;
import com.weldarix.android.notification.Notification;
import com.weldarix.android.notification.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A notification added to the inbox shows in the tray; its tap views it and opens its URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class UIUtilsNotificationTest {

	@Test
	public void trayNotificationTapViewsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Notification ntf = new Notification();
		ntf.title = "Sale";
		ntf.secondLine = "Half price";
		ntf.url = "https://shop.test/sale";
		NotificationManager.sharedInstance().addNotification(ntf);

		ShadowNotificationManager tray = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		android.app.Notification shown = tray.getNotification(ntf.systemId);
		assertEquals("Sale", shown.extras.getString(android.app.Notification.EXTRA_TITLE));

		shown.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NotificationManager.sharedInstance().getNotification(ntf.systemId).isViewed());
		assertEquals(ntf.url, shadowOf(app).getNextStartedActivity().getDataString());
		assertNull(tray.getNotification(ntf.systemId));
	}
}
