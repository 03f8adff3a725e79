/*
 * Drives the shared NotificationManager end to end: pushes arrive as broadcasts, land in the inbox
 * and the system tray, and their events reach the server, whose kept requests events() reads back.
 * The listener installed before each test records every callback into heard, so assertions compare
 * callback order. Further tests cover offline retry, delayed delivery, duplicate and replacement
 * rules, label events, expiry and the inbox cap, and the user's preferences for showing, sound and
 * vibration.
 */
package com.weldarix.android.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import ca.talmetia.simons.view.HomeActivity;
import ca.talmetia.simons.view.SplashActivity;

import com.weldarix.android.R;
import com.weldarix.android.app.App;
import com.weldarix.android.client.Client;
import com.weldarix.android.client.SdkServerCase;
import com.weldarix.android.example.SdkTestApp;
import com.weldarix.android.preferences.Preferences;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A pushed notification through the example host and the stand-in server, then the rules the inbox rests on.
 * Run alone: mvn -B test -Dtest=NotificationManagerTest
 */
public class NotificationManagerTest extends SdkServerCase {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow exposes what was posted to the system notification service, looked up by each
	 * notification's systemId.
	 */
	final ShadowNotificationManager tray = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * Filled by the listener in listen(), with one string per callback in call order.
	 */
	final List<String> heard = new ArrayList<>();
	NotificationManager nm;

	@Before
	public void listen() {
		nm = NotificationManager.sharedInstance();
		nm.addListener(new NotificationListener() {
			@Override
			public void onNotificationAdded(Notification n) {
				heard.add("added " + n.title);
			}

			@Override
			public void onNotificationUpdated(Notification old, Notification n) {
				heard.add("updated " + n.title);
			}

			@Override
			public void onNotificationRemoved(Notification n) {
				heard.add("removed " + n.title);
			}

			@Override
			public void onNotificationLabeled(Notification n, String label, boolean flag) {
				heard.add(label + " " + flag + " " + n.title);
			}

			// Ignoring this callback keeps heard limited to per-notification events.
			@Override
			public void onNotificationsChanged() {
			}
		});
	}

	static Notification ntf(long id, String title, long time) {
		Notification n = new Notification();
		n.notificationId = id;
		n.title = title;
		n.timeStamp = new Date(time);
		return n;
	}

	/**
	 * Wraps the notification JSON in the receive broadcast that push messages arrive as, with the
	 * same extra field that GcmClientTest shows is needed for a message to become a push callback.
	 */
	public static void push(String type, String ntf) {
		send(new Intent(SystemUtils.getIntentActionName(GcmClient.ACTION_RECEIVE))
				.putExtra(GcmClient.EXTRA_MESSAGE, "{\"opluso9527\":1,\"type\":\"" + type + "\",\"ntf\":" + ntf + "}"));
	}

	/** The notification events the server got, as "type notificationId", sorted. */
	static List<String> events() {
		List<String> events = new ArrayList<>();
		// kept may be null before any request has arrived; the list is sorted so that tests do not
		// depend on send order.
		JsonNode kept = kept("NotificationEventRequest");
		for (int i = 0; kept != null && i < kept.size(); i++) {
			events.add(kept.get(i).path("event").path("type").asText() + " " + kept.get(i).path("event").path("notificationId").asLong());
		}
		Collections.sort(events);
		return events;
	}

	@Test
	public void pushedNotificationShowsAndItsTapViewsIt() throws Exception {
		await(() -> Client.sharedInstance().signedUp());
		// The push with id 7 is added to the inbox and posted to the tray, with its second line as
		// the text and the library's small icon.
		push("NTF", "{\"notificationId\":7,\"title\":\"Sale\",\"secondLine\":\"Half price\",\"url\":\"sale\"}");
		Notification sale = nm.getNotificationWithTitle("Sale");
		android.app.Notification shown = tray.getNotification(sale.systemId);
		assertEquals("Sale", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
		assertEquals("Half price", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
		assertEquals(R.drawable.el_ntf_s, shown.getSmallIcon().getResId());

		// Firing the tray entry's intent and running the looper labels the notification viewed,
		// starts the app's activity with the URL and clears the tray entry.
		shown.contentIntent.send();
		idle(0);
		assertTrue(sale.isViewed());
		// the app's delegate opens the URL in the app, through its splash screen
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("sale", view.getStringExtra(HomeActivity.EXTRA_GOTO_URL));
		assertNull(tray.getNotification(sale.systemId));

		String recalled = "{\"notificationId\":8,\"title\":\"Oops\"}";
		push("NTF", recalled);
		int oops = nm.getNotificationWithTitle("Oops").systemId;
		// A Recall push with the same JSON removes notification 8 from both the inbox and the tray
		// and is reported to the server as Removed 8.
		push("Recall", recalled);
		assertNull(nm.getNotification(oops));
		assertNull(tray.getNotification(oops));
		// Sorted order: Received for both pushes, Removed for the recall, Viewed for the tap.
		await(() -> events().equals(Arrays.asList("Received 7", "Received 8", "Removed 8", "Viewed 7")));
		System.out.println("Pushed notification: tray showed \"" + sale.title + "\", its tap opened " + view.getStringExtra(HomeActivity.EXTRA_GOTO_URL) + ", server got " + events());

		// a restart reads the inbox back
		((SdkTestApp) app).afterTest(null);
		// afterTest followed by App.init rebuilds the shared manager from stored data; only the
		// sale remains, still labelled viewed.
		App.init(app, (SdkTestApp) app);
		assertEquals(1, NotificationManager.sharedInstance().getNumNotifications());
		assertTrue(NotificationManager.sharedInstance().getNotification(sale.systemId).isViewed());
	}

	@Test
	public void eventsWaitWhileOfflineThenRetry() throws Exception {
		await(() -> Client.sharedInstance().signedUp());
		setOnline(false);
		nm.addNotification(ntf(9, "Offline", System.currentTimeMillis()));
		// A minute of looper time while offline sends nothing; after going back online, the held
		// Received 9 goes out within the next two minutes of looper time.
		idle(60_000);
		settle();
		assertEquals(Collections.emptyList(), events());
		setOnline(true);
		idle(120_000);
		await(() -> events().equals(Arrays.asList("Received 9")));
	}

	/** The manager reads the wall clock, and the looper's clock runs apart from it. */
	@Test
	public void delayedNotificationsShowWhenDueWithinASecond() throws Exception {
		for (String title : new String[] {"A100", "B900", "C2500"}) {
			Notification n = ntf(0, title, System.currentTimeMillis());
			// The delay in ms is the number after the title's first letter: 100, 900 and 2500.
			n.delay = Long.parseLong(title.substring(1));
			assertTrue(nm.addNotification(n));
		}
		// Nothing is in the inbox yet, because each notification waits for its delay.
		assertEquals(0, nm.getNumNotifications());
		// After 100 ms of looper time B900 already shows alongside A100, since anything due within
		// a second counts as due.
		idle(100);
		assertEquals(Arrays.asList("added A100", "added B900"), heard);
		// C2500 also needs wall-clock time: the 1.6 s sleep brings it within a second of being due
		// before the looper runs again.
		Thread.sleep(1600);
		idle(2500);
		assertEquals(Arrays.asList("added A100", "added B900", "added C2500"), heard);
	}

	@Test
	public void duplicatesAreDroppedAndReplacementsKeepTheirId() {
		Notification a = ntf(0, "A", 10_000);
		assertTrue(nm.addNotification(a));
		// With id 0, the same title is dropped at 800 ms later and at an earlier time, but at 2 s
		// later it is accepted as a replacement that reuses A's systemId and fires updated A.
		assertFalse(nm.addNotification(ntf(0, "A", 10_800)));
		assertFalse(nm.addNotification(ntf(0, "A", 9_000)));
		Notification b = ntf(5, "B", 10_000);
		nm.addNotification(b);
		// With id 5, a second B is dropped even though it is 40 s newer.
		assertFalse(nm.addNotification(ntf(5, "B", 50_000)));
		Notification a2 = ntf(0, "A", 12_000);
		assertTrue(nm.addNotification(a2));
		assertEquals(a.systemId, a2.systemId);
		assertEquals(Arrays.asList(b, a2), nm.getNotifications());

		// the remote copy of a cached notification takes its labels, quietly
		Notification cached = ntf(0, "C", 10_000);
		cached.cached = true;
		cached.ref = 3;
		nm.addNotification(cached);
		nm.labelNotification(cached, Notification.LABEL_FAVORITE, true);
		Notification remote = ntf(0, "C", 10_500);
		remote.ref = 3;
		// The remote copy with the same ref takes the cached one's favorite label; the label call
		// and the takeover each fire favorite true C, and no added or updated event is heard for
		// it.
		assertTrue(nm.addNotification(remote));
		assertTrue(remote.isFavorite());
		assertEquals(Arrays.asList("added A", "added B", "updated A", "added C", "favorite true C", "favorite true C"), heard);
	}

	@Test
	public void labelsAndReplacementsSendEvents() throws Exception {
		await(() -> Client.sharedInstance().signedUp());
		Notification n = ntf(11, "L", 10_000);
		nm.addNotification(n);
		// labelNotification returns false when the label already has the requested state and true
		// when it changes.
		assertTrue(nm.labelNotification(n, Notification.LABEL_FAVORITE, true));
		assertFalse(nm.labelNotification(n, Notification.LABEL_FAVORITE, true));
		assertTrue(nm.labelNotification(n, Notification.LABEL_FAVORITE, false));
		assertTrue(nm.labelNotification(n, Notification.LABEL_VIEWED, true));
		// A newer L with id 12 replaces 11 and is reported as Received 12 and Replaced 11.
		nm.addNotification(ntf(12, "L", 20_000));
		Notification cached = ntf(13, "K", 10_000);
		cached.cached = true;
		nm.addNotification(cached);
		nm.addNotification(ntf(0, "No id", 10_000));
		List<String> expected = Arrays.asList("Favorited 11", "Received 11", "Received 12", "Replaced 11", "Unfavorited 11", "Viewed 11");
		// The cached notification 13 and the one without an id send nothing; settle then confirms
		// that no late events follow.
		await(() -> events().equals(expected));
		settle();
		assertEquals(expected, events());
	}

	@Test
	public void expiredOnesAreLabelledThenPurgedAndTheInboxIsCapped() throws Exception {
		long now = System.currentTimeMillis();
		List<Notification> added = new ArrayList<>();
		// Expiries are two days ago, one second ago and one day ahead; after 31 s of looper time
		// the two-day-old one is purged, while the recent one only gets the expired label.
		for (long expiry : new long[] {-2 * DateUtils.DAY_IN_MILLIS, -1000, DateUtils.DAY_IN_MILLIS}) {
			Notification n = ntf(0, "E" + expiry, now);
			n.expiry = new Date(now + expiry);
			nm.addNotification(n);
			added.add(n);
		}
		idle(31_000);
		assertNull(nm.getNotification(added.get(0).systemId));
		assertTrue(added.get(1).isExpired());
		assertFalse(added.get(2).isExpired());

		NotificationSettings settings = Settings.sharedInstance().notificationSettings;
		int max = settings.maxNotifications;
		// With the cap lowered to 2, and restored in the finally block, adding New evicts the
		// expired E-1000 and leaves the unexpired one and New.
		settings.maxNotifications = 2;
		try {
			nm.addNotification(ntf(0, "New", now));
		} finally {
			settings.maxNotifications = max;
		}
		assertEquals(Arrays.asList(added.get(2), nm.getNotificationWithTitle("New")), nm.getNotifications());
		// Starting the sublist at index 3 skips the three adds; each removal is heard first as the
		// removed label and then as removal from the inbox.
		assertEquals(Arrays.asList("expired true E-172800000", "expired true E-1000", "removed true E-172800000", "removed E-172800000",
				"added New", "removed true E-1000", "removed E-1000"), heard.subList(3, heard.size()));
	}

	@Test
	public void disabledOnesAreDroppedAndMutedOnesShowSilently() {
		Preferences prefs = Preferences.sharedInstance();
		prefs.notification = false;
		// With notifications off in the preferences, addNotification refuses and nothing is
		// stored.
		assertFalse(nm.addNotification(ntf(0, "Off", 10_000)));
		assertEquals(0, nm.getNumNotifications());
		prefs.notification = true;
		Notification loud = ntf(0, "Loud", 10_000);
		loud.sound = "bell";
		loud.vibrate = "on";
		nm.addNotification(loud);
		android.app.Notification shown = tray.getNotification(loud.systemId);
		assertNotNull(shown.sound);
		assertEquals(android.app.Notification.DEFAULT_VIBRATE, shown.defaults & android.app.Notification.DEFAULT_VIBRATE);

		prefs.sound = false;
		prefs.vibrate = false;
		Notification muted = loud.clone();
		muted.timeStamp = new Date(20_000);
		// A clone with a later time stamp replaces loud under the same systemId; with sound and
		// vibration off, the tray entry has neither, while the stored notification keeps its
		// sound.
		nm.addNotification(muted);
		shown = tray.getNotification(loud.systemId);
		assertNull(shown.sound);
		assertEquals(0, shown.defaults & android.app.Notification.DEFAULT_VIBRATE);
		assertEquals("bell", nm.getNotification(loud.systemId).sound);
	}
}
