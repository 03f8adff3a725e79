package com.weldarix.android.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldarix.android.example.SdkTestApp;
import com.weldarix.stub.SdkServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkTestApp.class)
public class ClientTest {
	static SdkServer server;
	static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		server = SdkServer.start(0, new File("stubs/sdk-server/data"));
		base = ClientSettings.sharedInstance.serverBase;
		ClientSettings.sharedInstance.serverBase = server.baseUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		ClientSettings.sharedInstance.serverBase = base;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void signsUp() throws Exception {
		await(() -> Client.sharedInstance().signedUp());
		System.out.println("REQ " + server.requests);
	}
}
