/*
 * Asks for Wi-Fi scans on a timer and turns each scan's results into notifications for listeners.
 * init registers one receiver for scan results and Wi-Fi state, then posts the scan runnable on
 * the main looper, which requests a scan and reschedules itself. The receiver hands each result
 * list to onScanResults, which builds a WifiLocation, compares it with the previous one kept in
 * location, and stores a WifiPosition in position for getCurrentWifiPosition. shutdown stops the
 * timer and the receiver and forgets both.
 */
package com.weldarix.android.locator.wifi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.weldarix.android.location.WifiDistance;
import com.weldarix.android.location.WifiLocation;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.locator.LocatorListener;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans Wi-Fi access points with the WifiManager every scan interval (WifiSettings). Each scan's
 * results reach the listeners as {@link WifiScanResult}s, a {@link WifiLocation} when the set of
 * access points changed, and a {@link WifiPosition} with each access point's distance estimated
 * from its signal strength and frequency.
 */
@SuppressLint("MissingPermission")
public class DefaultWifiLocator implements WifiLocator {

	private final boolean notifyScanResults;
	private boolean realTime;
	/**
	 * Copy-on-write, so onScanResults and notifyStatus iterate a snapshot and callbacks may change
	 * the listener list.
	 */
	private final List<LocatorListener> listeners = new CopyOnWriteArrayList<>();

	private Context context;
	private WifiManager wifiManager;
	private Handler handler;
	private BroadcastReceiver wifiReceiver;
	/**
	 * The previous scan's location, used only to decide whether listeners hear onLocationChanged;
	 * null before the first scan and after shutdown.
	 */
	private WifiLocation location;
	private WifiPosition position;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			// With Wi-Fi off no scan is requested, but the runnable keeps rescheduling so scans
			// resume when Wi-Fi returns; a false from startScan means the request was refused, and
			// the next try comes one interval later.
			if (wifiManager.isWifiEnabled() && !wifiManager.startScan())
				LoggingUtils.logNav("Wi-Fi scan refused");
			handler.postDelayed(this, getInterval());
		}
	};

	/**
	 * @param notifyScanResults whether listeners hear each access point of a scan besides the position.
	 * @param realTime          the starting mode; see {@link #setRealTime(boolean)}.
	 */
	public DefaultWifiLocator(boolean notifyScanResults, boolean realTime) {
		this.notifyScanResults = notifyScanResults;
		this.realTime = realTime;
	}

	@Override
	public void init() {
		context = SystemUtils.getApplication();
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every scan-results broadcast is handled, not only those answering this class's
				// startScan.
				if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
					onScanResults(wifiManager.getScanResults());
				} else {
					// Only ENABLED and DISABLED are reported; ENABLING, DISABLING and a missing
					// extra (UNKNOWN by default) are ignored.
					int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
					if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED)
						notifyStatus(state == WifiManager.WIFI_STATE_ENABLED);
				}
			}
		};
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		context.registerReceiver(wifiReceiver, filter);
		// The first scan is requested at once; later ones follow getInterval.
		handler.post(scan);
	}

	@Override
	public void shutdown() {
		// The guards let shutdown run before init or twice.
		if (handler != null)
			handler.removeCallbacks(scan);
		if (wifiReceiver != null) {
			context.unregisterReceiver(wifiReceiver);
			wifiReceiver = null;
		}
		// getCurrentWifiPosition returns null again, and the next scan is compared against null.
		location = null;
		position = null;
	}

	/**
	 * Real time scans every realTimeScanInterval instead of every scanInterval.
	 */
	@Override
	public void setRealTime(boolean realTime) {
		if (this.realTime == realTime)
			return;
		this.realTime = realTime;
		// Only between init and shutdown; the pending scan is replaced by an immediate one, after
		// which the new interval applies.
		if (wifiReceiver != null) {
			handler.removeCallbacks(scan);
			handler.post(scan);
		}
	}

	@Override
	public void addListener(LocatorListener listener) {
		listeners.add(listener);
	}

	@Override
	public boolean removeListener(LocatorListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * The position of the latest scan, null before the first one.
	 */
	@Override
	public WifiPosition getCurrentWifiPosition() {
		return position;
	}

	private long getInterval() {
		WifiSettings settings = Settings.sharedInstance().wifiSettings;
		return realTime ? settings.realTimeScanInterval : settings.scanInterval;
	}

	/**
	 * Free-space path loss: distance in metres = 10 ^ ((27.55 - 20 log10(MHz) + |dBm|) / 20),
	 * returned in centimetres.
	 */
	protected int estimateDistance(int level, int frequency) {
		// At 2412 MHz and -60 dBm: 20 log10(2412) is about 67.65, so (27.55 - 67.65 + 60) / 20 is
		// about 0.995, giving about 9.89 m, returned as 989 cm.
		double exp = (27.55 - 20 * Math.log10(frequency) + Math.abs(level)) / 20.0;
		return (int) Math.round(100 * Math.pow(10, exp));
	}

	private void onScanResults(List<ScanResult> scanResults) {
		List<WifiScanResult> results = new ArrayList<>();
		List<WifiDistance> distances = new ArrayList<>();
		// getScanResults may return null, which yields an empty location and an empty, unknown
		// position.
		if (scanResults != null) {
			for (ScanResult sr : scanResults) {
				WifiScanResult result = new WifiScanResult(sr.BSSID, sr.SSID, sr.level, sr.frequency);
				results.add(result);
				distances.add(new WifiDistance(result.bssid, estimateDistance(sr.level, sr.frequency)));
			}
		}
		WifiLocation newLocation = new WifiLocation(results);
		// Listeners hear onLocationChanged only when the new location differs from the previous
		// one by WifiLocation.equals; position is replaced on every scan.
		boolean locationChanged = !newLocation.equals(location);
		location = newLocation;
		position = new WifiPosition(distances.toArray(new WifiDistance[0]));
		LoggingUtils.logNav("Wi-Fi scan: " + position);
		// For each listener the order is the location change, then each scan result when enabled,
		// then the position; plain LocatorListeners get only the location change.
		for (LocatorListener listener : listeners) {
			if (locationChanged)
				listener.onLocationChanged(newLocation, this);
			if (listener instanceof WifiLocatorListener) {
				if (notifyScanResults) {
					for (WifiScanResult result : results)
						((WifiLocatorListener) listener).onNewWifiScanResult(result);
				}
				((WifiLocatorListener) listener).onNewPosition(position);
			}
		}
	}

	/**
	 * Called from the receiver on each Wi-Fi enabled or disabled broadcast.
	 */
	private void notifyStatus(boolean enabled) {
		for (LocatorListener listener : listeners)
			listener.onLocatorStatusChanged(enabled, this);
	}
}
