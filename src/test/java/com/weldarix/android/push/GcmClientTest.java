/*
 * Registers a listener on the shared GcmClient, sends registration and receive broadcasts, and
 * checks which callbacks each one produces and in what order. A registration broadcast stores the
 * id and tells the listener; a receive broadcast always reports the raw message, and only JSON
 * carrying the extra field also yields a parsed push callback.
 */
package com.weldarix.android.push;

import static com.weldarix.android.client.SdkServerCase.send;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.weldarix.android.notification.PushNotification;
import com.weldarix.android.notification.PushNotificationType;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What push handling rests on: push broadcasts become GcmListener calls.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmClientTest {

	private final List<String> heard = new ArrayList<>();

	@Test
	public void pushBroadcastsReachListeners() {
		GcmClient.sharedInstance().addListener(new GcmListener() {
			@Override
			public void onRegistrationIdChanged(String registrationId) {
				heard.add("id " + registrationId);
			}

			@Override
			public void onGcmMessageReceived(String data) {
				heard.add("message " + data);
			}

			@Override
			public void onPushNotificationReceived(PushNotification push) {
				heard.add("push " + push.type);
			}
		});
		Intent registration = new Intent(SystemUtils.getIntentActionName(GcmClient.ACTION_REGISTRATION));
		send(registration.putExtra(GcmClient.EXTRA_REGISTRATION_ID, "reg-1"));
		// The second send reuses the same intent, whose extra still holds reg-1, yet heard gets
		// one id entry, so an unchanged id is not reported again.
		send(registration);
		assertEquals("reg-1", GcmClient.sharedInstance().getRegistrationId());

		Intent receive = new Intent(SystemUtils.getIntentActionName(GcmClient.ACTION_RECEIVE));
		// putExtra overwrites the message on the shared intent, so each send carries only its own
		// string.
		send(receive.putExtra(GcmClient.EXTRA_MESSAGE, "{\"type\":\"Noop\",\"opluso9527\":1}"));
		send(receive.putExtra(GcmClient.EXTRA_MESSAGE, "{\"type\":\"Noop\"}"));
		send(receive.putExtra(GcmClient.EXTRA_MESSAGE, "plain text"));
		// The push callback follows its message callback; plain text and JSON without the field
		// reach only onGcmMessageReceived.
		assertEquals(Arrays.asList("id reg-1", "message {\"type\":\"Noop\",\"opluso9527\":1}", "push " + PushNotificationType.Noop,
				"message {\"type\":\"Noop\"}", "message plain text"), heard);
	}
}
