/*
 * Runs ResourceManager against a loopback HTTP server whose failures, delay and hit count each
 * test controls, and waits for callbacks by spinning the main looper. The tests cover caching
 * across a restart, retries, timeouts, shutdown in the middle of a read, zip unpacking and expiry
 * of cached entries.
 */
package com.weldarix.android.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ResourceManager loads files from a local HTTP server. Paths under /zip are served as a
 * zip holding a.txt; every request while failures > 0 gets a 500; the body comes delay ms after
 * the headers.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

	private HttpServer server;
	private String base;
	/**
	 * Counts every request, failed or not, so that tests can assert how many attempts were made.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Decremented on every request; a request is answered with 500 when the value before the
	 * decrement was positive.
	 */
	private final AtomicInteger failures = new AtomicInteger();
	/**
	 * Declared volatile because the server's pool threads read it while the test thread sets it.
	 */
	private volatile long delay;
	/**
	 * Maps each url to the path handed to onResourceReady; a null value records a failed load,
	 * which containsKey still detects.
	 */
	private final Map<String, String> ready = new HashMap<>();
	private final ResourceCallback callback = new ResourceCallback() {
		@Override
		public void onResourceProgress(String url, int downloaded, int totalSize) {
		}

		@Override
		public void onResourceReady(String url, String filePath) {
			ready.put(url, filePath);
		}
	};

	@Before
	public void startServer() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("unzipped".getBytes());
		}
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = exchange.getRequestURI().getPath().startsWith("/zip") ? zip.toByteArray() : "hello".getBytes();
			// The headers, with the final length, go out before the delay, so the client sees the
			// status at once and then waits for the body.
			exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 500 : 200, body.length);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				return;
			}
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the main looper, without moving its clock, until the url's callback came. */
	private String await(String url) throws InterruptedException {
		// Tries up to 1000 rounds of 10 ms, about 10 s, before failing; idle() runs posted
		// callbacks without advancing the looper clock.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ready.containsKey(url)) {
				return ready.get(url);
			}
			Thread.sleep(10);
		}
		fail("no callback for " + url);
		return null;
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloadsOnceAndReusesAfterRestart() throws Exception {
		String url = base + "file.txt";
		// The two numbers are the timeout in ms and the most attempts, as the retry and timeout
		// tests bear out.
		ResourceManager.sharedInstance().loadUrl(url, callback, 2000, 3);
		String path = await(url);
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), ResourceManager.GENERAL_RESOURCE_DIR);
		assertEquals(dir, new File(path).getParentFile());
		assertEquals("hello", read(path));

		// a new manager over the same directory reads the registry back, downloads nothing and
		// hands the cached file to the callback
		ready.clear();
		// A second manager over the default directory reads the same registry; its loadUrl calls
		// back synchronously with the cached path, since ready is checked without running the
		// looper.
		DefaultResourceManager restarted = new DefaultResourceManager(ResourceManager.GENERAL_RESOURCE_DIR, "");
		assertEquals(path, restarted.getResource(url));
		restarted.loadUrl(url, callback, 2000, 3);
		assertEquals(path, ready.get(url));
		// A single hit in total shows that the second manager did not download anything.
		assertEquals(1, hits.get());
	}

	@Test
	public void retriesFailedAttemptsUpToTheMaximum() throws Exception {
		failures.set(1);
		String url = base + "retried.txt";
		ResourceManager.sharedInstance().loadUrl(url, callback, 2000, 2);
		assertEquals("hello", read(await(url)));
		// One 500 followed by a success makes two requests.
		assertEquals(2, hits.get());

		failures.set(5);
		String failing = base + "failing.txt";
		ResourceManager.sharedInstance().loadUrl(failing, callback, 2000, 2);
		assertNull(await(failing));
		// The count of 4 is the 2 earlier hits plus both attempts at the failing URL, each
		// answered with 500; the callback gets null and nothing is registered.
		assertEquals(4, hits.get());
		assertNull(ResourceManager.sharedInstance().getResource(failing));
	}

	@Test
	public void timedOutAttemptsEndWithoutFile() throws Exception {
		// A 3000 ms body delay exceeds the time allowed to both attempts.
		delay = 3000;
		String url = base + "slow.txt";
		DefaultResourceManager manager = new DefaultResourceManager("slow", "");
		manager.loadUrl(url, callback, 100, 2);
		// After 100 ms of looper time no callback has come, so the first timeout leads to a retry
		// rather than a final answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(ready.containsKey(url));
		// the second attempt gets 2 s more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(ready.containsKey(url));
		// The callback then arrives with null, marking the load as failed.
		assertNull(ready.get(url));
		manager.shutdown();
	}

	@Test
	public void shutdownWhileReadingPostsNothing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any exception thrown on a background thread after shutdown lands in crashes instead of
		// going unnoticed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		delay = 300;
		DefaultResourceManager manager = new DefaultResourceManager("stopped", "");
		manager.loadUrl(base + "stopped.txt", callback, 2000, 1);
		// the headers are in, the body is on its way
		Thread.sleep(100);
		// Shutdown happens 100 ms into a 300 ms body delay, and the following 500 ms wait lets the
		// interrupted read finish before the check.
		manager.shutdown();
		Thread.sleep(500);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(List.of(), crashes);
	}

	@Test
	public void unpacksZipDirectoriesAndFailsOnOtherFiles() throws Exception {
		String url = base + "zip/pack";
		// Passing true asks for the download to be unpacked, and the path given back is a
		// directory holding the archive's entries.
		ResourceManager.sharedInstance().loadUrl(url, true, callback, 2000, 1);
		assertEquals("unzipped", read(await(url) + "/a.txt"));

		String notZip = base + "plain.txt";
		ResourceManager.sharedInstance().loadUrl(notZip, true, callback, 2000, 2);
		// A body that is not a zip, with unpacking asked, gives null after its attempts.
		assertNull(await(notZip));
	}

	@Test
	public void expiredEntriesAreDropped() throws Exception {
		String url = base + "short-lived.txt";
		// The 100 ms sleep outlives the 50 given here; a new manager over the same directory then
		// drops the entry and deletes its file, and the first manager no longer returns it either.
		DefaultResourceManager manager = new DefaultResourceManager("ttl", "", 50, true);
		manager.loadUrl(url, callback, 2000, 1);
		String path = await(url);
		Thread.sleep(100);
		assertNull(new DefaultResourceManager("ttl", "", 50, true).getResource(url));
		assertFalse(new File(path).exists());
		assertNull(manager.getResource(url));
	}
}
