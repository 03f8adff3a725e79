package com.weldarix.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.weldarix.android.notification.PushNotification;
import com.weldarix.android.utils.GeneralUtils;
import com.weldarix.android.utils.JacksonUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the push registration id and turns push broadcasts into GcmListener calls. Google's push
 * service is not used: whatever delivers pushes to this app sends it these broadcasts:
 * <ul>
 * <li>action {package}.gcm.REGISTRATION with extra "registration_id": the new registration id,
 * kept across restarts and announced through onRegistrationIdChanged when it differs;</li>
 * <li>action {package}.gcm.RECEIVE with extra "message": the message text, handed to
 * onGcmMessageReceived; when it is the JSON of a PushNotification whose isOurNotification() is
 * true, that PushNotification goes to onPushNotificationReceived as well.</li>
 * </ul>
 */
public class GcmClient {

	private static final String TAG = "GcmClient";

	public static final String ACTION_REGISTRATION = "gcm.REGISTRATION";
	public static final String ACTION_RECEIVE = "gcm.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_MESSAGE = "message";

	private static final String REGISTRATION_FILE = "engagegcm";

	private static GcmClient instance;

	public static GcmClient sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws. A null class gives a plain GcmClient.
	 */
	public static GcmClient init(Class<? extends GcmClient> yourClientClass) {
		if (instance != null) {
			throw new IllegalStateException("GcmClient already inited.");
		}
		try {
			instance = yourClientClass != null ? yourClientClass.newInstance() : new GcmClient();
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't init GcmClient instance.", e);
		}
		instance.initGcmClient();
		return instance;
	}

	protected String registrationId;

	protected List<GcmListener> listeners = new ArrayList<GcmListener>();

	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SystemUtils.getIntentActionName(ACTION_REGISTRATION).equals(intent.getAction())) {
				onRegistrationIdReceived(intent.getStringExtra(EXTRA_REGISTRATION_ID));
			} else {
				onMessageReceived(intent.getStringExtra(EXTRA_MESSAGE));
			}
		}
	};

	protected void initGcmClient() {
		registrationId = SystemUtils.loadStringFromFile(REGISTRATION_FILE, true, SystemUtils.getInstallationInstanceId());
		IntentFilter filter = new IntentFilter(SystemUtils.getIntentActionName(ACTION_REGISTRATION));
		filter.addAction(SystemUtils.getIntentActionName(ACTION_RECEIVE));
		SystemUtils.getApplication().registerReceiver(receiver, filter);
	}

	/**
	 * Null until a registration id has been received.
	 */
	public String getRegistrationId() {
		return registrationId;
	}

	protected void onRegistrationIdReceived(String newRegistrationId) {
		Log.i(TAG, "onRegistrationIdReceived " + newRegistrationId);
		if (newRegistrationId != null && !GeneralUtils.isEqual(newRegistrationId, registrationId)) {
			registrationId = newRegistrationId;
			SystemUtils.saveStringToFile(registrationId, REGISTRATION_FILE, true, SystemUtils.getInstallationInstanceId());
			for (GcmListener listener : getListeners()) {
				listener.onRegistrationIdChanged(registrationId);
			}
		}
	}

	protected void onMessageReceived(String message) {
		Log.i(TAG, "onMessageReceived " + message);
		if (message == null) {
			return;
		}
		List<GcmListener> listeners = getListeners();
		for (GcmListener listener : listeners) {
			listener.onGcmMessageReceived(message);
		}
		PushNotification push = null;
		try {
			push = JacksonUtils.deserialize(message, PushNotification.class);
		} catch (Exception e) {
			Log.i(TAG, "not a push notification: " + message);
		}
		if (push != null && push.isOurNotification()) {
			for (GcmListener listener : listeners) {
				listener.onPushNotificationReceived(push);
			}
		}
	}

	public List<GcmListener> getListeners() {
		return new ArrayList<GcmListener>(listeners);
	}

	/**
	 * Copy-on-write, so listeners may add or remove listeners while being told.
	 */
	public void addListener(GcmListener listener) {
		List<GcmListener> listeners = getListeners();
		listeners.add(listener);
		this.listeners = listeners;
	}

	public boolean removeListener(GcmListener listener) {
		List<GcmListener> listeners = getListeners();
		boolean res = listeners.remove(listener);
		this.listeners = listeners;
		return res;
	}
}
