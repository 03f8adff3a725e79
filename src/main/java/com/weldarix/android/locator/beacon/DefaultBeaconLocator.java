/*
 * Ranges iBeacons over Bluetooth LE and turns each ranging period into one result and one position
 * for beacon listeners. init registers a Bluetooth state receiver, starts scanning if the adapter
 * is on, and schedules periodEnd on the main looper. Scan callbacks feed onAdvertisement, which
 * sums signal strength per beacon in heard; endPeriod averages those sums, estimates distances,
 * clears them and notifies listeners. The scanner field doubles as the is-scanning flag read by
 * startScanning, stopScanning and setRealTime and cleared by the scan-failure callback. shutdown
 * undoes init, and setRealTime may be called before or after init.
 */
package com.weldarix.android.locator.beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.weldarix.android.location.BeaconDistance;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.locator.LocatorListener;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.utils.LoggingUtils;
import com.weldarix.android.utils.SystemUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ranges iBeacons with Bluetooth LE scanning. The advertisements heard during each ranging period
 * (BeaconSettings) make one {@link BeaconRangingResult} and one {@link BeaconPosition}, each
 * beacon's distance estimated from its mean signal strength and advertised power.
 */
@SuppressLint("MissingPermission")
public class DefaultBeaconLocator implements BeaconLocator {

	/**
	 * Apple's company id and the iBeacon type and length bytes that open the manufacturer data.
	 */
	private static final int IBEACON_MANUFACTURER_ID = 0x004C;
	private static final int IBEACON_TYPE = 0x02;
	private static final int IBEACON_LENGTH = 0x15;

	/**
	 * Fixed at construction; when false, listeners get only each period's position, not its raw
	 * readings.
	 */
	private final boolean notifyRangingResults;
	private boolean realTime;
	/**
	 * Copy-on-write, so endPeriod and notifyStatus iterate a snapshot and a listener may add or
	 * remove listeners inside a callback without a ConcurrentModificationException.
	 */
	private final List<LocatorListener> listeners = new CopyOnWriteArrayList<>();

	private Context context;
	private Handler handler;
	private BroadcastReceiver bluetoothStateReceiver;
	/**
	 * Non-null while a scan is taken to be running: set just before startScan, cleared on stop or
	 * scan failure.
	 */
	private BluetoothLeScanner scanner;

	/**
	 * The advertisements heard in the current period: per beacon the sum of rssi, the count and
	 * the advertised power.
	 */
	private final Map<BeaconProximityId, int[]> heard = new LinkedHashMap<>();

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			onAdvertisement(result);
		}

		@Override
		public void onScanFailed(int errorCode) {
			LoggingUtils.logBeacon("BLE scan failed, error " + errorCode);
			// Clearing it lets a later STATE_ON broadcast start a new scan, since startScanning
			// returns early while it is set.
			scanner = null;
		}
	};

	private final Runnable periodEnd = new Runnable() {
		@Override
		public void run() {
			endPeriod();
			// Reschedules itself until shutdown or setRealTime removes it; getPeriod is read anew
			// each time, so a changed mode or setting applies from the next period.
			handler.postDelayed(this, getPeriod());
		}
	};

	/**
	 * @param notifyRangingResults whether listeners hear each ranging result besides the position.
	 * @param realTime             the starting mode; see {@link #setRealTime(boolean)}.
	 */
	public DefaultBeaconLocator(boolean notifyRangingResults, boolean realTime) {
		this.notifyRangingResults = notifyRangingResults;
		this.realTime = realTime;
	}

	@Override
	public void init() {
		context = SystemUtils.getApplication();
		handler = new Handler(Looper.getMainLooper());
		// Handles Bluetooth being switched after init: STATE_ON starts the scan that startScanning
		// may have skipped with the adapter off, STATE_OFF stops it, and the turning-on and
		// turning-off states are ignored.
		bluetoothStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the extra counts as STATE_OFF.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					startScanning();
					notifyStatus(true);
				} else if (state == BluetoothAdapter.STATE_OFF) {
					stopScanning();
					notifyStatus(false);
				}
			}
		};
		context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		startScanning();
		// Posted even when no scan could start, so listeners still get an empty, unknown position
		// every period while Bluetooth is off.
		handler.postDelayed(periodEnd, getPeriod());
	}

	@Override
	public void shutdown() {
		// The guards let shutdown run before init or twice; nulling the receiver keeps a second
		// call from unregistering it again.
		if (handler != null)
			handler.removeCallbacks(periodEnd);
		if (bluetoothStateReceiver != null) {
			context.unregisterReceiver(bluetoothStateReceiver);
			bluetoothStateReceiver = null;
		}
		stopScanning();
		// Drops half-collected advertisements so a later init starts a clean period.
		heard.clear();
	}

	/**
	 * Real time scans in low-latency mode and ends a period every realTimeRangingPeriod; otherwise
	 * in low-power mode every rangingPeriod.
	 */
	@Override
	public void setRealTime(boolean realTime) {
		// Before init the new mode is only stored; init and startScanning read it later.
		if (this.realTime == realTime)
			return;
		this.realTime = realTime;
		// A running scan is restarted because its scan mode is fixed when it starts.
		if (scanner != null) {
			stopScanning();
			startScanning();
		}
		// The receiver is set only between init and shutdown, which also keeps the null handler
		// from being used before init; the pending period end is replaced by one a full new period
		// away.
		if (bluetoothStateReceiver != null) {
			handler.removeCallbacks(periodEnd);
			handler.postDelayed(periodEnd, getPeriod());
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

	private long getPeriod() {
		BeaconSettings settings = Settings.sharedInstance().beaconSettings;
		return realTime ? settings.realTimeRangingPeriod : settings.rangingPeriod;
	}

	private void startScanning() {
		if (scanner != null)
			return;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		// With no adapter or Bluetooth off nothing starts; the state receiver tries again on
		// STATE_ON.
		if (adapter == null || !adapter.isEnabled())
			return;
		BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
		if (leScanner == null)
			return;
		ScanSettings scanSettings = new ScanSettings.Builder()
				.setScanMode(realTime ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
				.build();
		// Null filters report every advertisement; onAdvertisement keeps only iBeacon frames.
		scanner = leScanner;
		scanner.startScan(null, scanSettings, scanCallback);
		LoggingUtils.logBeacon("BLE scan started, realTime = " + realTime);
	}

	private void stopScanning() {
		if (scanner != null) {
			try {
				scanner.stopScan(scanCallback);
			} catch (IllegalStateException e) {
				// The adapter is already off, which ends the scan too.
			}
			// Cleared even when stopScan threw, so startScanning can run again.
			scanner = null;
			LoggingUtils.logBeacon("BLE scan stopped");
		}
	}

	private void onAdvertisement(ScanResult result) {
		ScanRecord record = result.getScanRecord();
		byte[] data = record == null ? null : record.getManufacturerSpecificData(IBEACON_MANUFACTURER_ID);
		// 23 bytes are type and length (2), UUID (16), major (2), minor (2) and tx power (1);
		// shorter or non-iBeacon data is dropped.
		if (data == null || data.length < 23 || (data[0] & 0xFF) != IBEACON_TYPE || (data[1] & 0xFF) != IBEACON_LENGTH)
			return;
		// ByteBuffer is big-endian by default, so the two longs read bytes 2 to 9 and 10 to 17 as
		// the UUID's high and low halves.
		ByteBuffer uuid = ByteBuffer.wrap(data, 2, 16);
		// Major and minor are unsigned big-endian 16-bit values, 0 to 65535; bytes 0x01, 0x02 give
		// 258.
		BeaconProximityId id = new BeaconProximityId(new UUID(uuid.getLong(), uuid.getLong()).toString(),
				((data[18] & 0xFF) << 8) | (data[19] & 0xFF),
				((data[20] & 0xFF) << 8) | (data[21] & 0xFF));
		// Read as a signed byte, so stored values above 127 become negative.
		int txPower = data[22];
		// An entry is created only here and its count is incremented at once, so endPeriod never
		// divides by zero; LinkedHashMap keeps beacons in the order first heard.
		int[] sums = heard.get(id);
		if (sums == null) {
			sums = new int[3];
			heard.put(id, sums);
		}
		sums[0] += result.getRssi();
		sums[1]++;
		// Only the latest advertised power is kept, while rssi is summed for the mean.
		sums[2] = txPower;
	}

	/**
	 * Distance in centimetres from the log-distance path loss model.
	 */
	protected int estimateDistance(int rssi, int txPower) {
		// With n = 2, txPower -59 and rssi -79 give 10^(20 / 20) = 10 m, returned as 1000 cm; each
		// further 20 dB of loss multiplies the distance by ten.
		double n = Settings.sharedInstance().beaconSettings.pathLossExponent;
		return (int) Math.round(100 * Math.pow(10, (txPower - rssi) / (10 * n)));
	}

	private void endPeriod() {
		List<BeaconRangingResult.Reading> readings = new ArrayList<>();
		List<BeaconDistance> distances = new ArrayList<>();
		for (Map.Entry<BeaconProximityId, int[]> e : heard.entrySet()) {
			int[] sums = e.getValue();
			// The mean is rounded: a sum of -150 over 2 gives -75, and -151 over 2 gives -75.5,
			// which Math.round takes to -75.
			int rssi = Math.round((float) sums[0] / sums[1]);
			readings.add(new BeaconRangingResult.Reading(e.getKey(), rssi, sums[2], sums[1]));
			distances.add(new BeaconDistance(e.getKey(), estimateDistance(rssi, sums[2])));
		}
		// Cleared before notifying, so the next period starts from zero.
		heard.clear();
		BeaconRangingResult result = new BeaconRangingResult(readings);
		// Empty when nothing was heard, which BeaconPosition reports as unknown.
		BeaconPosition position = new BeaconPosition(distances.toArray(new BeaconDistance[0]));
		LoggingUtils.logBeacon("ranging period ended: " + position);
		for (LocatorListener listener : listeners) {
			// Only BeaconLocatorListeners hear results and positions; this class tells plain
			// LocatorListeners only of status changes and never calls onLocationChanged.
			if (listener instanceof BeaconLocatorListener) {
				if (notifyRangingResults)
					((BeaconLocatorListener) listener).onNewRangingResult(result);
				((BeaconLocatorListener) listener).onNewPosition(position);
			}
		}
	}

	/**
	 * Called from the Bluetooth state receiver right after the scan is started or stopped.
	 */
	private void notifyStatus(boolean enabled) {
		for (LocatorListener listener : listeners)
			listener.onLocatorStatusChanged(enabled, this);
	}
}
