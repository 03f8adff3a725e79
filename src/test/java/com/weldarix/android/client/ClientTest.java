/*
 * Exercises the SDK's Client against a local server set up by SdkServerCase. It covers sign-up and
 * the saved token, installation and endpoint uploads, ping timing, settings and account downloads,
 * store lookups and event uploads. It also covers the request queue's retry, priority, override
 * and timeout rules. Results come back through callbacks, so tests poll with the inherited await
 * and idle helpers. call turns one asynchronous request into a Result whose code becomes non-zero
 * when it ends. Listeners installed by listen append short strings to heard, which tests then
 * compare.
 */
package com.weldarix.android.client;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;

import com.weldarix.android.account.AccountListener;
import com.weldarix.android.account.AccountManager;
import com.weldarix.android.app.App;
import com.weldarix.android.app.AppConfig;
import com.weldarix.android.caching.CachingRepo;
import com.weldarix.android.entity.Account;
import com.weldarix.android.entity.Installation;
import com.weldarix.android.entity.repo.Store;
import com.weldarix.android.event.NotificationEvent;
import com.weldarix.android.event.NotificationEventType;
import com.weldarix.android.location.BeaconDistance;
import com.weldarix.android.location.BeaconPosition;
import com.weldarix.android.location.BeaconProximityId;
import com.weldarix.android.location.WifiDistance;
import com.weldarix.android.location.WifiPosition;
import com.weldarix.android.push.GcmClient;
import com.weldarix.android.request.EngageEventRequest;
import com.weldarix.android.request.NotificationEventRequest;
import com.weldarix.android.request.RequestCallback;
import com.weldarix.android.response.EngageEventResponse;
import com.weldarix.android.response.TextResponse;
import com.weldarix.android.rest.HttpMethod;
import com.weldarix.android.rest.RestClient;
import com.weldarix.android.rest.RestRequest;
import com.weldarix.android.rest.TextBasedRestRequest;
import com.weldarix.android.rest.TextBasedRestRequestCallback;
import com.weldarix.android.settings.Settings;
import com.weldarix.android.settings.SettingsManager;
import com.weldarix.android.store.StoreFilter;
import com.weldarix.android.store.StoreRepo;
import com.weldarix.android.utils.SystemUtils;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.http.Header;

import org.junit.Test;

/**
 * Sign-up, ping, uploads, settings, account and the other server calls through the SDK example
 * host against the stand-in server, and the rules they rest on. Run alone, the first test prints what the example does.
 */
public class ClientTest extends SdkServerCase {

	/**
	 * An instance field, so it starts empty for each test, since JUnit creates a new instance per
	 * test method.
	 */
	final List<String> heard = new ArrayList<>();

	/**
	 * One object answers three callback interfaces, so call serves entity downloads, list
	 * downloads and request callbacks alike.
	 */
	static class Result<E> implements ClientDownloadCallback<E>, ClientMultiDownloadCallback<E>, RequestCallback<Object, E> {
		/**
		 * Volatile because await reads it while a callback writes it.
		 */
		volatile int code;
		E entity;
		List<E> list;

		/**
		 * The entity is written before the volatile code, so once await sees a non-zero code the
		 * entity is visible too.
		 */
		public void onSucceeded(int code, E entity) { this.entity = entity; this.code = code; }
		public void onSucceeded(int code, List<E> list) { this.list = list; this.code = code; }
		/**
		 * Keeps the HTTP code, so a 401 can be asserted; a failure reported with code 0 would
		 * leave await waiting.
		 */
		public void onFailed(int code, Throwable error, String text) { this.code = code; }
		public void onResponse(Object request, E response) { onSucceeded(200, response); }
		/**
		 * -1 marks a request-callback failure, which carries no HTTP code.
		 */
		public void onFailed(Object request, Throwable error, String text) { code = -1; }
	}

	/**
	 * The consumer starts the request with the Result as its callback, then the call blocks until
	 * any outcome sets the code.
	 */
	static <E> Result<E> call(Consumer<Result<E>> call) throws InterruptedException {
		Result<E> result = new Result<>();
		call.accept(result);
		await(() -> result.code != 0);
		return result;
	}

	static void say(String line) {
		System.out.println("SDK: " + line);
	}

	void listen() {
		Client.sharedInstance().addListener(new ClientListener() {
			public void onSignedUp(String token) { heard.add("signed up"); }
			// A positive time records "ping ok"; zero or less records "ping 0".
			public void onResponseTimeChanged(long ms) { heard.add("ping " + (ms > 0 ? "ok" : "0")); }
		});
		AccountManager.sharedInstance().addListener(new AccountListener() {
			// Records the points change, e.g. the first download from 0 to 250 gives "account
			// 0>250".
			public void onAccountUpdated(Account old, Account now) { heard.add("account " + old.points + ">" + now.points); }
			public void onAccountActivated(Account account) { heard.add("activated"); }
		});
	}

	@Test
	public void exampleRunsAgainstTheStandIn() throws Exception {
		Client client = Client.sharedInstance();
		listen();
		await(client::signedUp);
		say("signed up, token " + client.getToken());
		// The token saved for later starts must equal the live one.
		assertEquals(client.getToken(), Client.loadToken());

		// A registration broadcast with a push id should upload both the installation and an
		// endpoint carrying that id.
		send(new Intent(SystemUtils.getIntentActionName(GcmClient.ACTION_REGISTRATION)).putExtra(GcmClient.EXTRA_REGISTRATION_ID, "reg-1"));
		await(() -> kept("Installation") != null && kept("EndPoint") != null);
		say("installation uploaded " + kept("Installation"));
		say("endpoint uploaded " + kept("EndPoint"));
		assertEquals("reg-1", kept("EndPoint").get("token").asText());

		client.ping();
		await(() -> heard.contains("ping ok"));
		say("ping answered in " + client.getResponseTime() + " ms");

		// Version 3 and the account's activation come from the server's data after sign-up.
		await(() -> Settings.sharedInstance().version == 3 && heard.contains("activated"));
		say("settings version " + Settings.sharedInstance().version + " downloaded, event batch size "
				+ Settings.sharedInstance().generalSettings.eventUploadBatchSize);
		say("account downloaded " + AccountManager.sharedAccount() + ", listeners heard " + heard);
		assertEquals(250, AccountManager.sharedAccount().points);
		assertTrue(heard.containsAll(Arrays.asList("signed up", "account 0>250")));

		// The same config is fetched by retailer id 1, then by its key, and each must point to the
		// other.
		Result<AppConfig> config = call(r -> client.downloadAppConfig(1, r));
		assertEquals("example-retailer-key", config.entity.retailerKey);
		assertEquals(1, ClientTest.<AppConfig>call(r -> client.downloadAppConfig("example-retailer-key", r)).entity.retailerId);
		say("app config by id and by key: retailer " + config.entity.retailerId);

		// Each row picks the store one way: by id 501, by code, or by name, with 0 and null
		// meaning not given; every row must find store 501.
		for (Object[] selector : new Object[][]{{501L, null, null}, {0L, "MTL-01", null}, {0L, null, "Downtown Store"}}) {
			Result<StoreRepo> repo = call(r -> client.downloadStoreRepository((Long) selector[0], (String) selector[1], (String) selector[2], false, r));
			assertEquals(501, repo.entity.store.id);
			say("store repo by " + Arrays.toString(selector) + ": " + repo.entity.store + ", " + repo.entity.floors.size() + " floors");
		}
		BeaconProximityId beacon = new BeaconProximityId("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 100, 1);
		assertEquals(501, ClientTest.<StoreRepo>call(r -> client.downloadStoreRepository(beacon, r)).entity.store.id);
		StoreFilter filter = new StoreFilter();
		filter.name = "downtown";
		Result<Store> located = call(r -> client.locateStores(filter, r));
		say("store locator for " + filter + ": " + located.list);
		assertEquals(501, located.list.get(0).id);
		assertNotNull(ClientTest.<CachingRepo>call(r -> client.downloadCachingRepo(501, "Downtown Store", r)).entity);
		say("caching repo of store 501 downloaded");

		// One unknown beacon at 100 and the store's beacon at 300; the server must still place the
		// device in store 501.
		BeaconPosition near = new BeaconPosition(new BeaconDistance[]{new BeaconDistance(new BeaconProximityId("0000", 1, 1), 100),
				new BeaconDistance(beacon, 300)});
		assertEquals(501, ClientTest.<Store>call(r -> client.checkWhereIAmWithBeaconPosition(near, r)).entity.id);
		WifiPosition in = new WifiPosition(new WifiDistance[]{new WifiDistance("00:11:22:33:44:51", 200)});
		assertEquals(501, ClientTest.<Store>call(r -> client.checkWhereIAmWithWifiPosition(in, r)).entity.id);
		say("where am I: the beacons and the Wi-Fi of store 501 found it");

		// The raw RequestCallback cast fits Result's Object request type; the server echoes ref
		// 77.
		assertEquals(77, ClientTest.<EngageEventResponse>call(r -> client.sendEngageEventRequest(new EngageEventRequest(77), (RequestCallback) r)).entity.ref);
		NotificationEvent event = new NotificationEvent();
		event.type = NotificationEventType.Viewed;
		event.timeStamp = new Date();
		// The notification event for ref 8 must come back with ref 8.
		Result<TextResponse> answer = call(r -> client.sendNotificationEventRequest(new NotificationEventRequest(8, event), (RequestCallback) r));
		say("engage event and notification event sent: " + answer.entity);
		assertEquals(8, answer.entity.ref);

		// A restart reads the saved token and signs up no more.
		int signUps = count("POST /user/signUp");
		// Clearing the private static singleton by reflection lets Client.init build a new client,
		// as a fresh app start would.
		Field instance = Client.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Client restarted = Client.init(null);
		// Lets any startup requests finish before the sign-up count is compared.
		settle();
		assertEquals(client.getToken(), restarted.getToken());
		assertTrue(restarted.signedUp());
		// The new client used the saved token, so no sign-up request was added.
		assertEquals(signUps, count("POST /user/signUp"));
		say("restarted with the saved token " + restarted.getToken());
	}

	@Test
	public void oldTokenReplacedAndOfflinePingReportsZero() throws Exception {
		Client client = Client.sharedInstance();
		listen();
		await(client::signedUp);
		String old = client.getToken();
		// A zero lifetime makes the server reject the current token on the next call.
		server.tokenLifetime = 0;
		try {
			client.ping();
			await(() -> !old.equals(client.getToken()));
		} finally {
			// Restored in finally so later tests see the one-day lifetime of 86,400,000 ms even if
			// the wait fails.
			server.tokenLifetime = 24L * 60 * 60 * 1000;
		}
		assertTrue(heard.contains("ping ok"));
		assertEquals(client.getToken(), Client.loadToken());

		// Offline, the next ping result heard must be 0, and the stored response time must also be
		// 0.
		setOnline(false);
		idle(20_000);
		assertEquals("ping 0", heard.get(heard.size() - 1));
		assertEquals(0, client.getResponseTime());
	}

	@Test
	public void invalidTokenAnd401SignUpAgain() throws Exception {
		Client client = Client.sharedInstance();
		await(client::signedUp);
		String first = client.getToken();
		// After the restart the old token is no longer accepted, so a ping must lead to a new
		// sign-up and a new token.
		restartServer();
		client.ping();
		await(() -> client.signedUp() && !first.equals(client.getToken()));

		String second = client.getToken();
		restartServer();
		// A download with a rejected token fails with 401 through onFailed, and that failure must
		// also start a new sign-up.
		assertEquals(401, ClientTest.<Account>call(r -> client.download(Account.class, "Account", r)).code);
		await(() -> client.signedUp() && !second.equals(client.getToken()));
	}

	@Test
	public void retriesBackOffLinearlyUpToTheirCaps() throws Exception {
		Client client = Client.sharedInstance();
		// Waits for any startup upload to end so that the recorded attempts begin with the upload
		// started below.
		await(() -> client.signedUp() && !client.uploadingInstallation);
		List<String> attempts = new ArrayList<>();
		// Records each submission as identifier@uptime, the format gaps parses.
		client.restClient = new RestClient(client) {
			@Override
			public void submitRequest(RestRequest request) {
				attempts.add(request.identifier + "@" + SystemClock.uptimeMillis());
				super.submitRequest(request);
			}
		};
		// A full queue turns every request away 17 ms after it comes.
		ClientSettings.sharedInstance.maximumPendingRequest = 0;
		// The true flag starts the installation upload that keeps failing and retrying below.
		client.setInstallation(new Installation(), true);
		// 150 s covers the installation's attempts: 6+11+16+21+26+30+30 = 140 s.
		idle(150_000);
		client.reportAuthenticationError();
		// 470 s covers sign-up's attempts: 6+11+…+56 = 341 s, plus 60+60, gives 461 s.
		idle(470_000);

		// Each retry waits 5 s more than the last, starting at 6 s; installation caps at 30 s and
		// sign-up at 60 s.
		assertEquals(Arrays.asList(6L, 11L, 16L, 21L, 26L, 30L, 30L), gaps(attempts, "Installation"));
		assertEquals(Arrays.asList(6L, 11L, 16L, 21L, 26L, 31L, 36L, 41L, 46L, 51L, 56L, 60L, 60L), gaps(attempts, "signup"));
	}

	/** The seconds between attempts, less the 17 ms each waits in the queue. */
	static List<Long> gaps(List<String> attempts, String identifier) {
		// Keeps only the times of attempts whose prefix is the identifier and "@", so "signup" is
		// never matched by another identifier.
		List<Long> times = new ArrayList<>(), gaps = new ArrayList<>();
		for (String attempt : attempts) {
			if (attempt.startsWith(identifier + "@")) {
				times.add(Long.parseLong(attempt.substring(identifier.length() + 1)));
			}
		}
		for (int i = 1; i < times.size(); i++) {
			// E.g. attempts at 1000 and 7017 ms give 7017 − 1000 − 17 = 6000 ms, which becomes 6.
			long gap = times.get(i) - times.get(i - 1) - 17;
			// Fails if any gap is not a whole number of seconds after removing the queue wait.
			assertEquals(0, gap % 1000);
			gaps.add(gap / 1000);
		}
		return gaps;
	}

	@Test
	public void pendsWhileOfflineAndResumesOnReconnect() throws Exception {
		Client client = Client.sharedInstance();
		await(client::signedUp);
		String token = client.getToken();
		int signUps = count("POST /user/signUp");
		// Offline, neither the endpoint upload nor the sign-up asked for below may reach the
		// server.
		setOnline(false);
		client.setPushToken("reg-offline");
		client.reportAuthenticationError();
		idle(10_000);
		settle();
		assertNull(kept("EndPoint"));
		assertEquals(signUps, count("POST /user/signUp"));

		// Reconnecting must run both pending tasks: a new token and an endpoint carrying the push
		// id set while offline.
		setOnline(true);
		await(() -> kept("EndPoint") != null && client.signedUp());
		assertNotEquals(token, client.getToken());
		assertEquals("reg-offline", kept("EndPoint").get("token").asText());
	}

	@Test
	public void newerValueSetDuringUploadIsUploadedAgain() throws Exception {
		Client client = Client.sharedInstance();
		await(() -> client.signedUp() && !client.uploadingInstallation);
		int installations = count("POST /entity/Installation"), endPoints = count("POST /entity/EndPoint");
		Installation a = new Installation(), b = new Installation();
		// Both values describe the same device and differ only in model.
		a.deviceId = b.deviceId = client.getInstallation().deviceId;
		a.model = "A";
		b.model = "B";
		// Each pair is set back to back; the test expects one upload per value, so counts rise by
		// 2 and the last value saved wins.
		client.setInstallation(a, false);
		client.setInstallation(b, false);
		client.setPushToken("reg-a");
		client.setPushToken("reg-b");
		await(() -> count("POST /entity/Installation") == installations + 2 && count("POST /entity/EndPoint") == endPoints + 2);
		assertEquals("B", kept("Installation").get("model").asText());
		assertEquals("reg-b", kept("EndPoint").get("token").asText());
	}

	@Test
	public void settingsSkip304AndVersion0AndRefreshOnPush() throws Exception {
		List<Integer> told = new ArrayList<>();
		// Records the version each time listeners are told of new settings.
		SettingsManager.sharedInstance().addListener((old, now) -> told.add(now.version));
		await(() -> Settings.sharedInstance().version == 3);
		// The downloaded settings must also have been saved to engagesettings.json.
		assertEquals(3, SystemUtils.loadObjectFromJsonFile("engagesettings.json", Settings.class, false, null).version);

		int asked = count("GET /user/settings2/1");
		// A refresh must ask the server again, and the count tracks that request.
		SettingsManager.sharedInstance().refresh();
		await(() -> count("GET /user/settings2/1") == asked + 1);
		// A Settings push must cause one more request, after the idle.
		send(new Intent(SystemUtils.getIntentActionName(GcmClient.ACTION_RECEIVE)).putExtra(GcmClient.EXTRA_MESSAGE,
				"{\"type\":\"Settings\",\"opluso9527\":1}"));
		idle(60_000);
		await(() -> count("GET /user/settings2/1") == asked + 2);
		// Another retailer id changes the request path; the test expects its answer to leave
		// version 3 and to tell no listener.
		App.sharedConfig().retailerId = 99;
		SettingsManager.sharedInstance().refresh();
		await(() -> count("GET /user/settings2/99") == 1);
		settle();
		assertEquals(Arrays.asList(3), told);
		assertEquals(3, Settings.sharedInstance().version);
	}

	@Test
	public void downloadedAndSavedSettingsKeepTheHostsServer() throws Exception {
		// the stand-in's settings carry a clientSettings section without the server's address
		await(() -> Settings.sharedInstance().version == 3);
		// The user service URL must be built on the server address the client was given, plus
		// "user/".
		assertEquals(server.baseUrl() + "user/", Settings.sharedInstance().clientSettings.getUserServiceUrl());
		// The saved settings file must hold no server address.
		assertFalse(SystemUtils.loadStringFromFile("engagesettings.json", false, null).contains("serverBase"));
	}

	@Test
	public void accountPushAppliesOrRefreshes() throws Exception {
		listen();
		await(() -> heard.contains("activated"));
		// The account is also saved to the engageaccount file.
		assertEquals(250, SystemUtils.loadObjectFromJsonFile("engageaccount", Account.class, true, "account").points);
		Intent push = new Intent(SystemUtils.getIntentActionName(GcmClient.ACTION_RECEIVE));
		// A push carrying an account is applied before send returns, with no await.
		send(push.putExtra(GcmClient.EXTRA_MESSAGE, "{\"type\":\"Account\",\"opluso9527\":1,\"account\":{\"activated\":true,\"points\":300}}"));
		assertEquals(300, AccountManager.sharedAccount().points);
		// A push without an account body makes the client download the account, which brings back
		// 250.
		send(push.putExtra(GcmClient.EXTRA_MESSAGE, "{\"type\":\"Account\",\"opluso9527\":1}"));
		await(() -> heard.contains("account 300>250"));
		// Activation is reported once, though the account was updated three times.
		assertEquals(1, heard.stream().filter("activated"::equals).count());
	}

	@Test
	public void putSendsItsFormParameters() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		// Port 0 picks a free loopback port; each request is recorded as its method and body, then
		// answered 204 with no body.
		HttpServer put = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		put.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		put.start();
		// The form parameters must travel in the PUT body, URL-encoded as points=300.
		new RestClient(Client.sharedInstance()).submitRequest(new TextBasedRestRequest<String, String>(new RequestParams("points", "300"),
				HttpMethod.HttpPut, String.class, "http://127.0.0.1:" + put.getAddress().getPort() + "/account", null, null));
		await(() -> !received.isEmpty());
		put.stop(0);
		assertEquals(List.of("PUT points=300"), received);
	}

	@Test
	public void requestQueueKeepsPriorityOverridePurgeAndTimeout() throws Exception {
		// One running and two pending requests at most; a running request ends after 5 s.
		ClientSettings.sharedInstance.maximumRunningRequest = 1;
		ClientSettings.sharedInstance.maximumPendingRequest = 2;
		ClientSettings.sharedInstance.maximumRunningTime = 5000;
		RestClient queue = new RestClient(Client.sharedInstance());
		// Nothing accepts on this socket, so requests stay running until the timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			// connections wait in its backlog, never answered
			BiFunction<String, RestRequest.RequestPriority, RestRequest> submit = (name, priority) -> {
				RestRequest request = new TextBasedRestRequest<String, String>(String.class, "http://127.0.0.1:" + silent.getLocalPort() + "/" + name,
						null, null, new TextBasedRestRequestCallback<String>() {
					public void onCanceled(RestRequest.CancelReason reason) { heard.add(name + " " + reason); }
					public void onResult(int code, Header[] headers, String result) { heard.add(name + " answered"); }
					public void onError(int code, Header[] headers, String text, Throwable e) { heard.add(name + " failed"); }
				});
				request.priority = priority;
				// Names "a" and "a2" share identifier "a"; only names longer than one letter may
				// override, so only a2 replaces a.
				request.identifier = name.substring(0, 1);
				request.overridable = name.length() > 1;
				queue.submitRequest(request);
				return request;
			};
			RestRequest a = submit.apply("a", RestRequest.RequestPriority.Low);
			RestRequest b = submit.apply("b", RestRequest.RequestPriority.Top);
			// b, with Top priority, runs first although a came first; a stays pending.
			idle(20);
			assertTrue(b.startTimeStamp > 0);
			assertEquals(0, a.startTimeStamp);
			submit.apply("a2", RestRequest.RequestPriority.Low);
			submit.apply("c", RestRequest.RequestPriority.Low);
			RestRequest d = submit.apply("d", RestRequest.RequestPriority.Top);
			submit.apply("e", RestRequest.RequestPriority.Top);
			submit.apply("f", RestRequest.RequestPriority.Low);
			idle(20);
			// a2 replaced a, and with two pending places the Top requests d and e kept theirs. The
			// Low requests a2, c and f were turned away, in that order.
			assertEquals(Arrays.asList("a Overrode", "a2 Ignored", "c Ignored", "f Ignored"), heard);
			idle(5000);
			// After 5000 ms, b passes the running-time limit and is cancelled, which lets d start.
			assertEquals("b Timeout", heard.get(4));
			assertTrue(d.startTimeStamp > 0);
			// Cancels the hanging requests before the socket closes at the end of the try block.
			queue.getHttpClient().cancelAllRequests(true);
		}
	}
}
