package com.weldarix.android.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the network through the system's connectivity broadcasts and tells its listeners each
 * time the network comes, goes, or changes between Wi-Fi and another kind.
 */
public class ConnectivityManager {

	private static final String TAG = "ConnectivityManager";

	private static ConnectivityManager instance;

	public static ConnectivityManager sharedInstance() {
		// Null until init has run.
		return instance;
	}

	/**
	 * Call this once; a second call throws.
	 */
	public static ConnectivityManager init() {
		if (instance != null) {
			throw new IllegalStateException("ConnectivityManager already inited.");
		}
		instance = new ConnectivityManager();
		instance.initConnectivityManager();
		return instance;
	}

	protected boolean connected;
	protected boolean connectedByWifi;

	protected List<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();

	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onNetworkChanged();
		}
	};

	@SuppressWarnings("deprecation")
	protected void initConnectivityManager() {
		readNetwork();
		SystemUtils.getApplication().registerReceiver(receiver,
				new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Whether the device is online now.
	 */
	public boolean isConnected() {
		return SystemUtils.isConnectedToInternet();
	}

	/**
	 * Whether the device is online through Wi-Fi now.
	 */
	public boolean isConnectedByWifi() {
		return SystemUtils.getActiveNetworkType() == android.net.ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Listeners hear only real changes of either flag.
	 */
	protected void onNetworkChanged() {
		boolean oldConnected = connected;
		boolean oldWifi = connectedByWifi;
		readNetwork();
		if (oldConnected != connected || oldWifi != connectedByWifi) {
			Log.i(TAG, "connectivity changed, connected = " + connected + ", wifi = " + connectedByWifi);
			for (ConnectivityListener listener : getListeners()) {
				listener.onConnectivityChanged(connected, connectedByWifi);
			}
		}
	}

	protected void readNetwork() {
		int type = SystemUtils.getActiveNetworkType();
		connected = type >= 0;
		connectedByWifi = type == android.net.ConnectivityManager.TYPE_WIFI;
	}

	public List<ConnectivityListener> getListeners() {
		return new ArrayList<ConnectivityListener>(listeners);
	}

	/**
	 * Copy-on-write, so listeners may add or remove listeners while being told.
	 */
	public void addListener(ConnectivityListener listener) {
		List<ConnectivityListener> listeners = getListeners();
		listeners.add(listener);
		this.listeners = listeners;
	}

	public boolean removeListener(ConnectivityListener listener) {
		List<ConnectivityListener> listeners = getListeners();
		boolean res = listeners.remove(listener);
		this.listeners = listeners;
		return res;
	}
}
