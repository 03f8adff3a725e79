package com.weldarix.android.tracker;

import android.os.Handler;
import android.util.Log;

import com.weldarix.android.client.Client;
import com.weldarix.android.client.ClientMultiUploadCallback;
import com.weldarix.android.connectivity.ConnectivityManager;
import com.weldarix.android.entity.UserEvent;
import com.weldarix.android.settings.GeneralSettings;
import com.weldarix.android.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's and the SDK's events: each becomes a UserEvent that the TrackerDelegate sees
 * first, and the rest are uploaded in batches.
 */
public class Tracker {

	private static final String TAG = "Tracker";

	private static Tracker instance;

	public static Tracker sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain Tracker, a null delegate a
	 * DefaultTrackerDelegate.
	 */
	public static Tracker init(Class<? extends Tracker> yourTrackerClass, TrackerDelegate delegate) {
		if (instance != null) {
			throw new IllegalStateException("Tracker already inited.");
		}
		try {
			instance = yourTrackerClass != null ? yourTrackerClass.newInstance() : new Tracker();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init Tracker instance.", e);
		}
		instance.initTracker(delegate);
		return instance;
	}

	protected TrackerDelegate delegate;

	protected Handler handler;

	/**
	 * The events waiting for upload, oldest first; at most eventMaximumBufferSize, the oldest
	 * dropped first.
	 */
	protected List<UserEvent> events = new ArrayList<UserEvent>();

	protected long seq;

	/**
	 * True while a batch is on its way; its retries count in retryTimes.
	 */
	protected boolean uploading;
	protected int retryTimes;

	protected void initTracker(TrackerDelegate delegate) {
		this.delegate = delegate != null ? delegate : new DefaultTrackerDelegate();
		// Handler() binds to the calling thread's Looper, so init runs on a looper thread.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				upload();
				// Read on each run, so a downloaded frequency applies from the next cycle.
				handler.postDelayed(this, Settings.sharedInstance().generalSettings.eventUploadFrequency);
			}
		}, Settings.sharedInstance().generalSettings.eventUploadFrequency);
	}

	public static void trackEvent(String category, String action, String label, double value) {
		if (instance != null) {
			instance.track(UserEvent.eventWithCategory(category, action, label, value));
		}
	}

	public static void trackScreenShow(String screen, String label, double value) {
		if (instance != null) {
			UserEvent event = UserEvent.eventWithScreen(screen, label, value);
			event.action = "SHOW";
			instance.track(event);
		}
	}

	public static void trackScreenHide(String screen, String label, double value) {
		if (instance != null) {
			UserEvent event = UserEvent.eventWithScreen(screen, label, value);
			event.action = "HIDE";
			instance.track(event);
		}
	}

	/**
	 * Numbers the event and hands it to the delegate; an event the delegate does not take (false)
	 * waits for upload, and a full batch is uploaded right away.
	 */
	protected void track(UserEvent event) {
		GeneralSettings generalSettings = Settings.sharedInstance().generalSettings;
		if (!generalSettings.tracking) {
			return;
		}
		event.seq = ++seq;
		if (delegate.onUserEvent(event, this)) {
			return;
		}
		events.add(event);
		while (events.size() > generalSettings.eventMaximumBufferSize) {
			events.remove(0);
		}
		if (events.size() >= generalSettings.eventUploadBatchSize) {
			upload();
		}
	}

	/**
	 * Uploads the oldest batch of events when signed up and online (through Wi-Fi when
	 * eventUploadViaWifiOnly), one batch at a time. A failed batch is retried every
	 * eventUploadRetryInterval up to eventUploadMaxRetryTimes, then left for the next periodic
	 * upload.
	 */
	public void upload() {
		final GeneralSettings generalSettings = Settings.sharedInstance().generalSettings;
		ConnectivityManager connectivity = ConnectivityManager.sharedInstance();
		if (uploading || events.isEmpty() || !Client.sharedInstance().signedUp() || !connectivity.isConnected()
				|| (generalSettings.eventUploadViaWifiOnly && !connectivity.isConnectedByWifi())) {
			return;
		}
		uploading = true;
		List<UserEvent> batch = new ArrayList<UserEvent>(events.subList(0, Math.min(generalSettings.eventUploadBatchSize, events.size())));
		Log.i(TAG, "upload " + batch.size() + " of " + events.size() + " events, retryTimes = " + retryTimes);
		Client.sharedInstance().upload(UserEvent.class, batch, "UserEvent", false, new ClientMultiUploadCallback<UserEvent>() {
			@Override
			public void onSucceeded(List<UserEvent> uploaded) {
				uploading = false;
				retryTimes = 0;
				events.removeAll(uploaded);
				if (events.size() >= Settings.sharedInstance().generalSettings.eventUploadBatchSize) {
					upload();
				}
			}

			@Override
			public void onFailed(List<UserEvent> entities, Throwable error, String textResponse) {
				Log.w(TAG, "events upload failed, retryTimes = " + retryTimes + ", error = " + error);
				uploading = false;
				if (retryTimes < generalSettings.eventUploadMaxRetryTimes) {
					retryTimes++;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							upload();
						}
					}, generalSettings.eventUploadRetryInterval);
				} else {
					retryTimes = 0;
				}
			}
		});
	}
}
