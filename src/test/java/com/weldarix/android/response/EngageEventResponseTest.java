package com.weldarix.android.response;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.weldarix.android.notification.Notification;

public class EngageEventResponseTest {

	@Test
	public void addNotificationsCopiesThenAppends() {
		EngageEventResponse response = new EngageEventResponse();
		response.addNotifications(new ArrayList<Notification>());
		assertNull(response.notifications);

		List<Notification> first = new ArrayList<Notification>(Arrays.asList(new Notification()));
		response.addNotifications(first);
		assertNotSame(first, response.notifications);
		response.addNotifications(Arrays.asList(new Notification(), new Notification()));
		assertEquals(3, response.notifications.size());
		assertEquals(1, first.size());
	}
}
