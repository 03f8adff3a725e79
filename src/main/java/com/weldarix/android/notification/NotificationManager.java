/*
 * Keeps the app's notification inbox and carries each incoming notification from receipt to
 * display, labeling, expiry and removal. Notifications arrive through addNotification or a push
 * callback; ones with a delay wait in a priority queue until a Handler-posted runnable moves them
 * into the inbox. The inbox is two maps kept in step, one keyed by system id and one by payload,
 * and is written to a JSON file after each change and reloaded at init. Each add, update, label,
 * removal and purge can send a server event, retried with growing delays, and is announced to
 * registered listeners.
 */
package com.weldarix.android.notification;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import com.weldarix.android.app.AppSingleton;
import com.weldarix.android.client.Client;
import com.weldarix.android.event.NotificationEvent;
import com.weldarix.android.event.NotificationEventType;
import com.weldarix.android.preferences.Preferences;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.push.GcmListener;
import com.weldarix.android.request.NotificationEventRequest;
import com.weldarix.android.request.RequestCallback;
import com.weldarix.android.response.TextResponse;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.ui.UIUtils;
import com.weldarix.android.utils.GeneralUtils;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Implements GcmListener so that push messages reach addNotification and removeNotification once
 * postAppInit has registered it with GcmClient.
 */
public class NotificationManager implements GcmListener, AppSingleton {

	private static final String TAG = "NotificationManager";
	private static final String INBOX_FILE = "engageinbox.json";

	/**
	 * Set exactly once by init; a second init call throws, so only one manager exists per process.
	 */
	private static NotificationManager instance;

	/**
	 * Returns null until init has run.
	 */
	public static NotificationManager sharedInstance() {
		return instance;
	}

	/**
	 * Creates the singleton from the given subclass, or from this class when the argument is null,
	 * then loads the saved inbox and starts the expiry loop.
	 */
	public static NotificationManager init(Class<? extends NotificationManager> yourManagerClass,
			NotificationDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("NotificationManager already inited.");
		}
		try {
			// newInstance needs an accessible no-argument constructor; any failure, including one
			// thrown by that constructor, is rethrown as IllegalArgumentException.
			instance = yourManagerClass != null ? yourManagerClass.newInstance() : new NotificationManager();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init NotificationManager instance.", e);
		}
		// Runs after the field is assigned, so the new instance is already in place while it loads
		// its inbox.
		instance.initNotificationManager(delegate);
		return instance;
	}

	/**
	 * Never null after initNotificationManager; a null argument is replaced by
	 * DefaultNotificationDelegate.
	 */
	protected NotificationDelegate delegate;

	/**
	 * Inbox keyed by systemId; insertion order doubles as age order, which purgeIfNeeded relies on
	 * when it drops the first entry.
	 */
	@SuppressLint("UseSparseArrays")
	protected final LinkedHashMap<Integer, Notification> notifications = new LinkedHashMap<>();
	/**
	 * Second index over the same notifications, keyed by payload, used to find an existing entry
	 * when a notification comes in again; every add, remove and purge updates both maps together.
	 */
	protected final Map<NotificationPayload, Notification> notificationPayloads = new HashMap<>();

	/**
	 * Notifications not yet due; they have no systemId and are absent from both maps until
	 * processDelayedNotifications moves them in.
	 */
	protected final PriorityQueue<Notification> delayedNotifications = new PriorityQueue<>();

	/**
	 * Replaced by a fresh copy on each add or remove, so a snapshot taken for a notify loop is
	 * never changed while it is being iterated.
	 */
	protected List<NotificationListener> listeners = new ArrayList<>();

	/**
	 * Next id to assign; starting at 1 lets systemId 0 mean "not in the inbox", which getInboxCopy
	 * depends on.
	 */
	protected int currentSystemId = 1;

	/**
	 * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * builds the manager; all scheduled runnables run on that thread and touch these
	 * unsynchronized collections there.
	 */
	protected final Handler handler = new Handler();

	/**
	 * Loads the inbox before anything else so that saved notifications and id numbering are
	 * restored, then posts the first expiry check to run after 31 seconds.
	 */
	protected void initNotificationManager(NotificationDelegate delegate) {
		Log.i(TAG, "initNotificationManager with delegate " + delegate);
		this.delegate = delegate == null ? new DefaultNotificationDelegate() : delegate;
		// load inbox first
		loadInbox();
		// schedule timer task to process expired notifications
		handler.postDelayed(createExpiredNotificationProcessRunnable(), 31000L);
	}

	/**
	 * Kept apart from init so the GCM listener is registered only once the app has finished
	 * initializing.
	 */
	public void postAppInit() {
		// register gcm listener to handle push notifications
		GcmClient.sharedInstance().addListener(this);
	}

	public NotificationDelegate getDelegate() {
		return delegate;
	}

	/**
	 * Returns false when notifications are disabled in Preferences or when the delegate or the
	 * duplicate check rejects an immediate notification; a delayed notification always returns
	 * true because the queue itself changed.
	 */
	public boolean addNotification(Notification notification) {
		Log.d(TAG, "add notification " + notification);
		boolean inboxChanged = false;
		if (!Preferences.sharedInstance().notification) {
			Log.w(TAG, "notification disabled, skip adding notification.");
		} else {
			notification.validate(); // make sure notification is valid
			inboxChanged = true;
			// Delayed notifications are only queued here; they still count as a change, so the
			// inbox file saves the queue.
			if (notification.delay > 0) {
				doAddDelayedNotification(notification);
			} else {
				inboxChanged = doAddNotification(notification);
			}
			if (inboxChanged) {
				notificationsChanged(true);
			}
		}
		return inboxChanged;
	}

	/**
	 * Shows only notifications that are already in the inbox, using the stored copy so its labels
	 * are current; unknown notifications are ignored.
	 */
	public void showNotification(Notification notification) {
		Log.d(TAG, "showNotification " + notification);
		notification = getInboxCopy(notification); // from inbox with keeping labels
		if (notification != null) {
			doShowNotification(notification);
		}
	}

	public void viewNotification(Notification notification) {
		Log.d(TAG, "viewNotification " + notification);
		notification = getInboxCopy(notification); // from inbox with keeping labels
		if (notification != null) {
			doViewNotification(notification);
		}
	}

	/**
	 * Looks up the stored copy first, so a notification built elsewhere, such as a recall push,
	 * can remove its match by payload when it has no systemId.
	 */
	public boolean removeNotification(Notification notification) {
		Log.d(TAG, "removeNotification " + notification);
		notification = getInboxCopy(notification); // from inbox with keeping labels
		boolean removed = notification != null;
		if (removed) {
			doRemoveNotification(notification);
			notificationsChanged(true);
		}
		return removed;
	}

	/**
	 * Same as labelNotification with the viewed label.
	 */
	@Deprecated
	public boolean markNotification(Notification notification, boolean read) {
		Log.d(TAG, "markNotification " + notification + ", viewed = " + read);
		return labelNotification(notification, Notification.LABEL_VIEWED, read);
	}

	/**
	 * Returns true only when the label state actually changed; in that case the inbox is saved and
	 * listeners are told.
	 */
	public boolean labelNotification(Notification notification, String label, boolean flag) {
		Log.d(TAG, "labelNotification " + notification + ", label = " + label + ", flag = " + flag);
		notification = getInboxCopy(notification); // from inbox with keeping labels
		boolean marked = false;
		if (notification == null) {
			marked = false;
		} else {
			marked = doLabelNotification(notification, label, flag);
			if (marked) {
				notificationsChanged(true);
			}
		}
		return marked;
	}

	public Notification getNotification(NotificationPayload payload) {
		return notificationPayloads.get(payload);
	}

	/**
	 * A systemId of 0 means the argument never received an id from this manager, so it is matched
	 * by payload, which depends on NotificationPayload's equals and hashCode; otherwise it is
	 * matched by id, and the stored instance is returned in either case.
	 */
	public Notification getInboxCopy(Notification notification) {
		Log.d(TAG, "getInboxCopy " + notification);
		return notification.systemId == 0 ? getNotification(notification.getPayload()) : getNotification(notification.systemId);
	}

	public Notification getNotification(int systemId) {
		return notifications.get(systemId);
	}

	/**
	 * Linear scan in insertion order, returning the first match.
	 */
	public Notification getNotificationWithContentId(long contentId) {
		for (Notification notification : notifications.values()) {
			if (notification.contentId == contentId) {
				return notification;
			}
		}
		return null;
	}

	public Notification getNotificationWithTitle(String title) {
		for (Notification notification : notifications.values()) {
			if (notification.title != null && notification.title.equals(title)) {
				return notification;
			}
		}
		return null;
	}

	public int getNumNotifications() {
		return notifications.size();
	}

	/**
	 * With contain set to false it counts notifications that lack the label.
	 */
	public int getNumNotificationsWithLabel(String label, boolean contain) {
		int num = 0;
		for (Notification notification : notifications.values()) {
			if (notification.hasLabel(label) == contain) {
				num++;
			}
		}
		return num;
	}

	/**
	 * Returns a copy, so callers cannot change the inbox through it.
	 */
	public List<Notification> getNotifications() {
		return new ArrayList<>(notifications.values());
	}

	public List<Notification> getNotificationsWithLabel(String label, boolean contain) {
		List<Notification> notifications = new ArrayList<>();
		for (Notification notification : this.notifications.values()) {
			if (notification.hasLabel(label) == contain) {
				notifications.add(notification);
			}
		}
		return notifications;
	}

	public List<Notification> getNotificationsWithCustomTypes(String type) {
		List<Notification> notifications = new ArrayList<>();
		for (Notification notification : this.notifications.values()) {
			if (GeneralUtils.isEqual(type, notification.customType)) {
				notifications.add(notification);
			}
		}
		return notifications;
	}

	/**
	 * Keeps a notification only if every pair matches; for example,
	 * [(viewed,false),(favorite,true)] returns unviewed favorites, and an empty list returns every
	 * notification.
	 */
	public List<Notification> getNotifications(List<Pair<String, Boolean>> labels) {
		List<Notification> notifications = new ArrayList<>();
		boolean satisfy;
		for (Notification notification : this.notifications.values()) {
			satisfy = true;
			for (Pair<String, Boolean> label : labels) {
				if (notification.hasLabel(label.first) != label.second) {
					satisfy = false;
					break;
				}
			}
			if (satisfy) {
				notifications.add(notification);
			}
		}
		return notifications;
	}

	/**
	 * First labels every expired notification, then, if enabled, purges those that have been
	 * expired long enough; the inbox is saved only when either step did something.
	 */
	protected void processExpiredNotifications() {
		Log.d(TAG, "processExpiredNotifications.");
		int expired = 0;
		// doLabelNotification only changes labels and does not touch the map, so it is safe inside
		// this iteration; it returns false for notifications that already carry the label.
		for (Notification notification : notifications.values()) {
			if (notification.expired()) {
				expired++;
				doLabelNotification(notification, Notification.LABEL_EXPIRED, true);
			}
		}
		// purge notification if needed
		int purged = 0;
		long autoRemoveExpiredNotificationsAfter
			= Settings.sharedInstance().notificationSettings.autoRemoveExpiredNotificationsAfter;
		// A negative setting turns auto-removal off; with a setting of 3000, a notification that
		// expired at 1000 is purged when the check runs at 5000, because 4000 is at least 3000.
		if (autoRemoveExpiredNotificationsAfter >= 0) {
			long currentTimeStamp = System.currentTimeMillis();
			// remove expired notification
			List<Notification> removeds = new ArrayList<>();
			// Candidates are collected first and purged after the loop, because removing from the
			// LinkedHashMap while iterating it would throw ConcurrentModificationException.
			for (Notification notification : notifications.values()) {
				if (notification.expired()) {
					if (currentTimeStamp - notification.expiry.getTime() >= autoRemoveExpiredNotificationsAfter) {
						removeds.add(notification);
					}
				}
			}
			for (Notification removed : removeds) {
				doPurgeNotification(removed);
			}
			purged += removeds.size();
		}
		// The expired count also includes notifications that were already labeled expired, so a
		// save can happen even when nothing new changed.
		if (expired > 0 || purged > 0) {
			notificationsChanged(true);
		}
	}

	/**
	 * The runnable reposts itself after each run, reading the frequency from Settings every time,
	 * so that setting takes effect at the next cycle.
	 */
	protected Runnable createExpiredNotificationProcessRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				processExpiredNotifications();
				// keep process loop
				handler.postDelayed(this, Settings.sharedInstance().notificationSettings.notificationProcessFrequency);
			}
		};
	}

	/** return next show time interval, or 0 if all processed */
	protected long processDelayedNotifications() {
		Log.d(TAG, "processDelayedNotifications.");
		// Stays 0 when the queue empties, which tells the caller to stop rescheduling.
		long nextShowInterval = 0;
		long currentTimeStamp = System.currentTimeMillis();
		Notification notification;
		long showTimeStamp;
		int processed = 0;
		// Polls from the head until it finds a notification that is not yet due, so all due
		// entries are handled in one pass.
		while (true) {
			notification = delayedNotifications.poll();
			if (notification == null) {
				// all processed
				break;
			}
			showTimeStamp = notification.showTimeStamp.getTime();
			// With the current time at 10000, a show time of 10900 is treated as due and added
			// now, while 12000 gives an interval of 2000 and the entry is requeued.
			if (showTimeStamp > currentTimeStamp + 1000) {
				// this notification hasn't come, we should wait
				nextShowInterval = showTimeStamp - currentTimeStamp;
				delayedNotifications.add(notification); // add it back
				break;
			}
			// due within a second or overdue, just show now
			processed++;
			doAddNotification(notification);
		}
		// doAddNotification can skip an entry, but any entry taken off the queue changes the
		// queue, so it is still counted and the inbox is saved.
		if (processed > 0) {
			notificationsChanged(true);
		}
		Log.d(TAG, "processDelayedNotifications done, nextShowInterval = " + nextShowInterval + ", processed = " + processed);
		return nextShowInterval;
	}

	/**
	 * Reposts itself only while the queue still holds a future entry, using the interval returned
	 * by processDelayedNotifications.
	 */
	protected Runnable createDelayedNotificationProcessRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				long nextShowInterval = processDelayedNotifications();
				if (nextShowInterval > 0) {
					handler.postDelayed(this, nextShowInterval);
				}
			}
		};
	}

	/**
	 * Queues the notification and schedules processing only when it has become the new head; if an
	 * earlier entry is still ahead, the runnable already scheduled for it will reach this one.
	 */
	protected void doAddDelayedNotification(Notification notification) {
		Log.d(TAG, "add delayed notification " + notification);
		delayedNotifications.add(notification);
		// Identity comparison: true only when this exact instance is now the head. A show time in
		// the past gives a delay of zero or less, so the runnable runs as soon as the looper
		// reaches it.
		if (delayedNotifications.peek() == notification) {
			// the top delayed notification changed, we have to schedule a new job to process the delayed notifications
			Log.d(TAG, "schedule to process delayed notification " + notification);
			handler.postDelayed(createDelayedNotificationProcessRunnable(),
				notification.showTimeStamp.getTime() - System.currentTimeMillis());
		}
	}

	/** return true if notification successfully added, false if skipped for any reason */
	protected boolean doAddNotification(Notification notification) {
		Log.d(TAG, "doAddNotification " + notification);
		// The delegate can consume the notification; when it returns true, the notification never
		// enters the inbox.
		boolean processed = delegate.processNotification(notification);
		if (processed) {
			Log.d(TAG, "skip adding notification " + notification);
			return false;
		}
		NotificationPayload payload = notification.getPayload();
		// An incoming notification with the same payload replaces the stored one unless it is a
		// duplicate: for example, a stored non-cached entry at 10000 and a new one at 10800 give a
		// gap of 800, so the new one is dropped, and a matching nonzero notificationId drops it at
		// any gap.
		Notification oldNotification = notificationPayloads.get(payload);
		if (oldNotification != null) {
			// check whether there is exactly similar notification
			long gap = notification.timeStamp.getTime() - oldNotification.timeStamp.getTime();
			if (gap <= 1000 && !oldNotification.cached
				|| oldNotification.notificationId > 0 && oldNotification.notificationId == notification.notificationId) {
				// they are exactly the same notification, or existing notification too recent, so ignore this one
				Log.d(TAG, "existing notification too recent, or they are exactly the same notification, "
					+ "interval = " + gap + ", existingNotification = " + oldNotification);
				LoggingUtils.logNotification("existing notification too recent, or they are exactly the same notification, "
					+ "interval = " + gap + ", existingNotification = " + oldNotification);
				return false;
			}
			// A replacement keeps the old systemId, so the same system-tray slot and map key are
			// reused.
			notification.systemId = oldNotification.systemId;
			// remove and re-add so the entry moves to the end of the insertion order
			notifications.remove(notification.systemId);
			notifications.put(notification.systemId, notification);
			notificationPayloads.put(payload, notification);
			notificationUpdated(oldNotification, notification);
		} else {
			// Only a new payload receives a new id, and the counter only grows within a session.
			notification.systemId = currentSystemId++;
			notifications.put(notification.systemId, notification);
			notificationPayloads.put(payload, notification);
			notificationAdded(notification);
		}
		return true;
	}

	/**
	 * Falls back to the default UI only when the delegate does not handle viewing.
	 */
	protected void doViewNotification(Notification notification) {
		boolean viewed = delegate.viewNotification(notification);
		if (!viewed) {
			Log.d(TAG, "viewNotification, notification = " + notification);
			LoggingUtils.logNotification("viewNotification, notification = " + notification);
			UIUtils.viewNotification(notification);
		}
	}

	/**
	 * The delegate gets the first chance; UIUtils shows the notification only when the delegate
	 * returns false.
	 */
	protected void doShowNotification(Notification notification) {
		boolean shown = delegate.showNotification(notification);
		if (!shown) {
			// user may disable sound/vibrate selectively, adjust it at the last moment
			//  (if we do this in doAddNotification(), then sound/vibrate settings of notification in notification inbox will be modified,
			//   which will write a wrong model to file)
			if (!Preferences.sharedInstance().sound && notification.sound != null
				|| !Preferences.sharedInstance().vibrate && notification.vibrate != null) {
				// just clone one, don't change original notification
				notification = notification.clone();
				if (!Preferences.sharedInstance().sound) {
					notification.sound = null;
				}
				if (!Preferences.sharedInstance().vibrate) {
					notification.vibrate = null;
				}
			}
			Log.d(TAG, "showNotification, notification = " + notification);
			LoggingUtils.logNotification("showNotification, notification = " + notification);
			UIUtils.showNotification(notification);
		}
	}

	/**
	 * Differs from doPurgeNotification only in the callback it ends with: a removal reports a
	 * Removed event and a purge reports a Purged event.
	 */
	protected void doRemoveNotification(Notification notification) {
		NotificationPayload payload = notification.getPayload();
		notificationPayloads.remove(payload);
		notifications.remove(notification.systemId);
		Log.d(TAG, "notification removed, notification = " + notification);
		LoggingUtils.logNotification("notification removed, notification = " + notification);
		notificationRemoved(notification);
	}

	protected void doPurgeNotification(Notification notification) {
		NotificationPayload payload = notification.getPayload();
		notificationPayloads.remove(payload);
		notifications.remove(notification.systemId);
		Log.d(TAG, "notification purged, notification = " + notification);
		LoggingUtils.logNotification("notification purged, notification = " + notification);
		notificationPurged(notification);
	}

	/**
	 * Returns true when the label was toggled; setting a label that is already in the requested
	 * state does nothing and sends no event.
	 */
	protected boolean doLabelNotification(Notification notification, String label, boolean flag) {
		boolean same = notification.hasLabel(label) == flag;
		if (!same) {
			if (Settings.sharedInstance().notificationSettings.uploadDetailNotificationEvent) {
				if (Notification.LABEL_FAVORITE.equals(label)) {
					sendNotificationEventRequest(
						notification, flag ? NotificationEventType.Favorited : NotificationEventType.Unfavorited);
				}
			}
			// notificationViewed runs before addLabel, so its isViewed check still sees the old
			// unviewed state and sends the Viewed event.
			if (Notification.LABEL_VIEWED.equals(label) && flag) {
				// if this notification label changed from unviewed to viewed, then notify viewed event
				notificationViewed(notification);
			}
			if (flag) {
				notification.addLabel(label);
			} else {
				notification.removeLabel(label);
			}
			notificationLabeled(notification, label, flag);
		}
		return !same;
	}

	/**
	 * The event is sent and listeners are told before the notification is shown, so a listener
	 * sees it first.
	 */
	protected void notificationAdded(Notification notification) {
		Log.d(TAG, "notificationAdded " + notification);
		LoggingUtils.logNotification("notificationAdded " + notification);
		// send notification event
		sendNotificationEventRequest(notification, NotificationEventType.Received);
		notifyNotificationAdded(notification);
		doShowNotification(notification);
	}

	/**
	 * A Received event is always sent for the new instance; a Replaced event for the old one is
	 * sent only when detailed events are enabled.
	 */
	protected void notificationUpdated(Notification oldNotification, Notification newNotification) {
		Log.d(TAG, "notificationUpdated, oldNotification = " + oldNotification + ", newNotification = "+ newNotification);
		LoggingUtils.logNotification("notificationUpdated, oldNotification = " + oldNotification + ", newNotification = "+ newNotification);
		// send notification event
		sendNotificationEventRequest(newNotification, NotificationEventType.Received);
		if (Settings.sharedInstance().notificationSettings.uploadDetailNotificationEvent) {
			sendNotificationEventRequest(oldNotification, NotificationEventType.Replaced);
		}
		// special case: from cached notification to remote notification
		if (oldNotification.cached && !newNotification.cached && newNotification.ref == oldNotification.ref) {
			// replace cached notification in local with remote notification instance
			LoggingUtils.logNotification("Replace cached notification with remote one, cached notification = " + oldNotification
				+ ", new notification = " + newNotification);
			// apply labels of cached notification
			applyCachedNotificationLabels(oldNotification, newNotification);
		} else {
			notifyNotificationUpdated(oldNotification, newNotification);
			doShowNotification(newNotification);
		}
	}

	/**
	 * Copies only the viewed and favorite labels, through doLabelNotification, so the usual label
	 * callbacks and events fire for the new instance.
	 */
	protected void applyCachedNotificationLabels(Notification cached, Notification notification) {
		if (cached.isViewed()) {
			doLabelNotification(notification, Notification.LABEL_VIEWED, true);
		}
		if (cached.isFavorite()) {
			doLabelNotification(notification, Notification.LABEL_FAVORITE, true);
		}
	}

	/**
	 * Backoff grows one minute per attempt and is capped at an hour: retry 1 waits 1 minute, retry
	 * 30 waits 30, and every retry from 61 on waits 60; after retry 100 the request is dropped.
	 */
	protected void retrySendingNotificationEventRequest(final NotificationEventRequest request, final int retryTimes) {
		if (retryTimes > 100) {
			Log.w(TAG, "give up retrySendingNotificationEventRequest, request = " + request + ", retryTimes = " + retryTimes);
			return;
		}
		Log.d(TAG, "retrySendingNotificationEventRequest, request = " + request + ", retryTimes = " + retryTimes);
		// one more minute per retry, at most one hour
		long delay = DateUtils.MINUTE_IN_MILLIS * retryTimes;
		delay = delay > DateUtils.HOUR_IN_MILLIS ? DateUtils.HOUR_IN_MILLIS : delay;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doSendNotificationEventRequest(request, retryTimes);
			}
		}, delay);
	}

	/**
	 * Waits with no network call while offline, treating that the same as a failed send, so the
	 * retry count grows the same way.
	 */
	protected void doSendNotificationEventRequest(final NotificationEventRequest request, final int retryTimes) {
		Log.d(TAG, "doSendNotificationEventRequest, request = " + request + ", retryTimes = " + retryTimes);
		if (!SystemUtils.isConnectedToInternet()) {
			retrySendingNotificationEventRequest(request, retryTimes + 1);
		} else {
			Client.sharedInstance().sendNotificationEventRequest(request, new RequestCallback<NotificationEventRequest, TextResponse>() {
				@Override
				public void onResponse(NotificationEventRequest request, TextResponse response) {
					Log.d(TAG, "doSendNotificationEventRequest done, request = " + request + ", response = " + response);
				}
				@Override
				public void onFailed(NotificationEventRequest request, Throwable ex, String response) {
					Log.e(TAG, "doSendNotificationEventRequest failed, request = " + request + ", error = " + ex + ", textResponse = " + response, ex);
					retrySendingNotificationEventRequest(request, retryTimes + 1);
				}
			});
		}
	}

	/**
	 * Skips cached notifications and those with neither a notificationId nor a contentId, since
	 * the server has no record to match them.
	 */
	protected void sendNotificationEventRequest(Notification notification, NotificationEventType type) {
		if (notification.cached || notification.notificationId == 0 && notification.contentId == 0) {
			// cached notification must be invented by client, so skip it
			// notification without notification id or content id, so we can't find the record for it, so skip it
			Log.d(TAG, "skip this notification event because it probably doesn't have a record on server side, notification = " + notification + ", type = " + type);
			return;
		}
		// The event timestamp is the time of sending, and the request is built from that same
		// millisecond value.
		NotificationEvent event = new NotificationEvent(type, notification, new Date());
		NotificationEventRequest request = new NotificationEventRequest(event.timeStamp.getTime(), event);
		doSendNotificationEventRequest(request, 0);
	}

	/**
	 * Clears the system-tray entry even if the notification was already viewed; the event is sent
	 * only on the first view.
	 */
	protected void notificationViewed(Notification notification) {
		if (!notification.isViewed()) {
			// send notification event, if not viewed
			sendNotificationEventRequest(notification, NotificationEventType.Viewed);
		}
		// remove system notification
		SystemUtils.removeNotificationFromSystemTray(notification.systemId);
	}

	/**
	 * Runs after the notification has left both maps, so the removed label is set only on the
	 * detached instance that listeners receive.
	 */
	protected void notificationRemoved(Notification notification) {
		if (Settings.sharedInstance().notificationSettings.uploadDetailNotificationEvent) {
			sendNotificationEventRequest(notification, NotificationEventType.Removed);
		}
		// set as removed
		doLabelNotification(notification, Notification.LABEL_REMOVED, true);
		// remove system notification
		SystemUtils.removeNotificationFromSystemTray(notification.systemId);
		notifyNotificationRemoved(notification);
	}

	/**
	 * Follows the same sequence as notificationRemoved but reports a Purged event; it is used both
	 * for auto-removal of expired notifications and for trimming to the size limit.
	 */
	protected void notificationPurged(Notification notification) {
		if (Settings.sharedInstance().notificationSettings.uploadDetailNotificationEvent) {
			sendNotificationEventRequest(notification, NotificationEventType.Purged);
		}
		doLabelNotification(notification, Notification.LABEL_REMOVED, true);
		SystemUtils.removeNotificationFromSystemTray(notification.systemId);
		notifyNotificationRemoved(notification);
	}

	protected void notificationLabeled(Notification notification, String label, boolean flag) {
		Log.d(TAG, "notification labeled, notification = " + notification + ", label = " + label + ", flag = " + flag);
		LoggingUtils.logNotification("notification labeled, notification = " + notification + ", label = " + label + ", flag = " + flag);
		notifyNotificationLabeled(notification, label, flag);
	}

	/**
	 * Passing false skips the file write; saveInbox and loadInbox use it to notify listeners
	 * without writing again.
	 */
	protected void notificationsChanged(boolean needToSave) {
		if (needToSave) {
			saveInbox();
		}
		notifyNotificationsChanged();
	}

	/**
	 * Each notify method iterates a fresh snapshot from getListeners, so a listener that adds or
	 * removes listeners during the callback does not disturb the loop.
	 */
	protected void notifyNotificationAdded(Notification notification) {
		List<NotificationListener> listeners = getListeners();
		for (NotificationListener listener : listeners) {
			listener.onNotificationAdded(notification);
		}
	}

	protected void notifyNotificationUpdated(Notification oldNotification, Notification newNotification) {
		List<NotificationListener> listeners = getListeners();
		for (NotificationListener listener : listeners) {
			listener.onNotificationUpdated(oldNotification, newNotification);
		}
	}

	protected void notifyNotificationRemoved(Notification notification) {
		List<NotificationListener> listeners = getListeners();
		for (NotificationListener listener : listeners) {
			listener.onNotificationRemoved(notification);
		}
	}

	protected void notifyNotificationLabeled(Notification notification, String label, boolean flag) {
		List<NotificationListener> listeners = getListeners();
		for (NotificationListener listener : listeners) {
			listener.onNotificationLabeled(notification, label, flag);
		}
	}

	protected void notifyNotificationsChanged() {
		List<NotificationListener> listeners = getListeners();
		for (NotificationListener listener : listeners) {
			listener.onNotificationsChanged();
		}
	}

	/**
	 * Builds a snapshot copy of both collections plus the id counter as the object written to the
	 * inbox file.
	 */
	protected Inbox createInbox() {
		Inbox inbox = new Inbox();
		inbox.notifications = new ArrayList<>(notifications.values());
		// A PriorityQueue iterates in no particular order, so this list is unsorted;
		// recoverFromInbox re-adds each entry to the queue, which rebuilds the order.
		inbox.delayedNotifications = new ArrayList<>(delayedNotifications);
		inbox.systemId = currentSystemId;
		return inbox;
	}

	/**
	 * Replaces all in-memory state with the loaded inbox and rebuilds the payload index from each
	 * notification's payload.
	 */
	protected void recoverFromInbox(Inbox inbox) {
		notifications.clear();
		delayedNotifications.clear();
		notificationPayloads.clear();
		if (inbox.notifications != null && !inbox.notifications.isEmpty()) {
			for (Notification notification : inbox.notifications) {
				notifications.put(notification.systemId, notification);
				notificationPayloads.put(notification.getPayload(), notification);
			}
		}
		if (inbox.delayedNotifications != null && !inbox.delayedNotifications.isEmpty()) {
			for (Notification notification : inbox.delayedNotifications) {
				delayedNotifications.add(notification);
			}
			// Only one runnable is scheduled, for the head; when it runs it drains everything due
			// and reschedules for the next entry.
			Notification notification = delayedNotifications.peek();
			handler.postDelayed(createDelayedNotificationProcessRunnable(),
				notification.showTimeStamp.getTime() - System.currentTimeMillis());
		}
		// Restoring the counter keeps new ids from colliding with ids already stored in the inbox.
		currentSystemId = inbox.systemId;
	}

	protected void saveInbox() {
		LoggingUtils.logNotification("save inbox.");
		int purged = purgeIfNeeded();
		// Listeners are told about purges with false, because passing true would call saveInbox
		// again from inside itself.
		if (purged > 0) {
			// remove notifications, so notify those changes
			notificationsChanged(false);
		}
		// The inbox is trimmed before the snapshot is written, so the file never holds more than
		// the configured limit.
		SystemUtils.saveObjectToJsonFile(createInbox(), INBOX_FILE, false, null);
	}

	/**
	 * A missing or unreadable file yields null, and the manager then starts with an empty inbox.
	 */
	protected void loadInbox() {
		LoggingUtils.logNotification("load inbox.");
		Inbox inbox = SystemUtils.loadObjectFromJsonFile(INBOX_FILE, Inbox.class, false, null);
		if (inbox == null) {
			// means there is no saved inbox
			LoggingUtils.logNotification("no saved inbox.");
		} else {
			recoverFromInbox(inbox);
			// The data came from the file, so listeners are notified without writing it back.
			notificationsChanged(false);
		}
	}

	/**
	 * Trims both collections to maxNotifications; for example, with a limit of 100 and 103 stored
	 * entries, the three oldest by insertion order are purged, each with its own event and
	 * callbacks.
	 */
	protected int purgeIfNeeded() {
		int purged = 0;
		int maxNotifications = Settings.sharedInstance().notificationSettings.maxNotifications;
		Iterator<Map.Entry<Integer, Notification>> itr;
		Map.Entry<Integer, Notification> entry;
		Notification notification;
		while (notifications.size() > maxNotifications) {
			purged++;
			// remove oldest
			itr = notifications.entrySet().iterator();
			// A fresh iterator is taken on each pass because doPurgeNotification changes the map;
			// the first entry is the oldest, since updates are moved to the end.
			entry = itr.next();
			notification = entry.getValue();
			doPurgeNotification(notification);
		}
		// Dropped delayed entries are simply discarded: they were never in the inbox, so no events
		// or callbacks are sent for them.
		while (delayedNotifications.size() > maxNotifications) {
			purged++;
			// drop the head of the priority queue
			delayedNotifications.poll();
		}
		Log.d(TAG, "purged " + purged + " notifications.");
		return purged;
	}

	/**
	 * Returns a copy, so callers can iterate it while the listener list is replaced.
	 */
	public List<NotificationListener> getListeners() {
		return new ArrayList<>(listeners);
	}

	/**
	 * Copy-on-write: builds a new list and swaps the field, so any snapshot already in use stays
	 * unchanged; the same listener can be added more than once.
	 */
	public void addListener(NotificationListener listener) {
		List<NotificationListener> listeners = getListeners();
		listeners.add(listener);
		this.listeners = listeners;
	}

	/**
	 * Removes one occurrence, found through equals, and reports whether one was found.
	 */
	public boolean removeListener(NotificationListener listener) {
		List<NotificationListener> listeners = getListeners();
		boolean removed = listeners.remove(listener);
		this.listeners = listeners;
		return removed;
	}

	@Override
	public void onRegistrationIdChanged(String registrationId) {
		// do nothing
	}

	@Override
	public void onGcmMessageReceived(String message) {
		// do nothing
	}

	/**
	 * Marks the carried notification as pushed, then adds it for an NTF push or removes its inbox
	 * match for a Recall; any other type, or a push with no notification, is ignored.
	 */
	@Override
	public void onPushNotificationReceived(PushNotification push) {
		if (push.type == PushNotificationType.NTF && push.ntf != null) {
			Log.d(TAG, "onPushNotificationReceived and it's a ntf, push = " + push);
			push.ntf.pushed = true;
			addNotification(push.ntf);
		} else if (push.type == PushNotificationType.Recall && push.ntf != null) {
			Log.d(TAG, "onPushNotificationReceived and it's a recall, push = " + push);
			push.ntf.pushed = true;
			removeNotification(push.ntf);
		}
	}

	/**
	 * Shape of the JSON inbox file: the stored notifications in insertion order, the pending
	 * delayed ones, and the next system id.
	 */
	protected static class Inbox {
		public List<Notification> notifications;
		public List<Notification> delayedNotifications;
		public int systemId;
	}
}
