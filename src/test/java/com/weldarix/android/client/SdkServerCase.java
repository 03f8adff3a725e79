package com.weldarix.android.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.weldarix.android.store.StoreManager;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.store.StoreRepoDownloadToken;
import com.weldarix.stub.SdkServer;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app, the SDK's host (SdkTestApp), against the stand-in for the SDK's server, started once per
 * test class on a free port that ClientSettings points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkServerCase {
	static final File DATA = new File("stubs/sdk-server/data");
	protected static SdkServer server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SdkServer.start(0, DATA);
		base = ClientSettings.serverBase;
		ClientSettings.serverBase = server.baseUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		ClientSettings.serverBase = base;
	}

	@After
	public void restoreClientSettings() {
		ClientSettings defaults = new ClientSettings();
		ClientSettings.sharedInstance.maximumPendingRequest = defaults.maximumPendingRequest;
		ClientSettings.sharedInstance.maximumRunningRequest = defaults.maximumRunningRequest;
		ClientSettings.sharedInstance.maximumRunningTime = defaults.maximumRunningTime;
	}

	/** A fresh server on the same port: the tokens it issued are gone. */
	protected static void restartServer() throws Exception {
		int port = server.port();
		server.stop();
		server = SdkServer.start(port, DATA);
	}

	/** Runs the main looper, 10 ms of its clock at a time, while the HTTP threads work. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Lets requests under way come back. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			idle(10);
		}
	}

	protected static void idle(long millis) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(5);
	}

	protected static int count(String request) {
		synchronized (server.requests) {
			return (int) server.requests.stream().filter(request::equals).count();
		}
	}

	/** What this device uploaded to the server. */
	protected static JsonNode kept(String className) {
		return server.kept(Client.sharedInstance().getInstallation().deviceId, className);
	}

	/** Broadcasts the intent to this app and runs the main looper. */
	public static void send(Intent intent) {
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("deprecation")
	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Downloads the stand-in's store through StoreManager and waits for it. */
	protected static StoreRepo loadStore(long storeId) throws InterruptedException {
		StoreManager.sharedInstance().downloadStoreRepository(new StoreRepoDownloadToken(storeId), false, null);
		await(() -> StoreManager.sharedInstance().getStoreRepository(storeId) != null);
		return StoreManager.sharedInstance().getStoreRepository(storeId);
	}

	/** One iBeacon advertisement of the stand-in store's beacon minor, heard by every running scan. */
	protected static void advertise(int minor, int rssi) {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		ByteBuffer ad = ByteBuffer.allocate(30);
		ad.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
		java.util.UUID u = java.util.UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
		ad.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
		ad.putShort((short) 100).putShort((short) minor).put((byte) -59);
		ScanResult result = new ScanResult(bt.getRemoteDevice("00:11:22:33:AA:0" + minor), ScanRecord.parseFromBytes(ad.array()), rssi, 0);
		for (ScanCallback callback : shadowOf(bt.getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}
}
