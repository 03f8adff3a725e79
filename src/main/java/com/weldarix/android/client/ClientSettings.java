package com.weldarix.android.client;

/**
 * How Client reaches the server and what it collects. Every service URL is serverBase plus the
 * service's folder, and ends in "/":
 * <pre>
 *   serverBase + "user/"          signUp, ping, settings2/..., appconfig2/..., appconfigWithKey2/...
 *   serverBase + "store/"         repo3/..., repo/beacon/..., locator/..., check/beacon/..., check/wifi/...
 *   serverBase + "entity/"        {EntityClass}, entities/{EntityClass}, {EntityClass}/0/0
 *   serverBase + "caching/"       store/...
 *   serverBase + "engage/"        event
 *   serverBase + "notification/"  event
 * </pre>
 */
public class ClientSettings {

	public static final ClientSettings sharedInstance = new ClientSettings();

	/**
	 * The server's base URL; by default a server on this machine. It is the host's setting: being
	 * static, it is neither saved with the settings nor replaced by downloaded ones.
	 */
	public static String serverBase = "http://localhost:8090/";

	public boolean collectAccounts = false;
	public boolean collectMacAddress = false;
	public boolean collectDeviceInfo = true;
	public boolean collectPhoneInfo = false;
	public boolean useInstanceIdAsDeviceId = true;

	/**
	 * ms between two pings.
	 */
	public long pingFrequency = 5 * 60 * 1000;
	public boolean useCache = true;
	public boolean useGzip = true;

	public int maximumPendingRequest = 64;
	public int maximumRunningRequest = 4;
	/**
	 * ms a request may run before it is canceled.
	 */
	public long maximumRunningTime = 60 * 1000;

	public String getUserServiceUrl() {
		return getServiceUrl("user/");
	}

	public String getStoreServiceUrl() {
		return getServiceUrl("store/");
	}

	public String getEntityServiceUrl() {
		return getServiceUrl("entity/");
	}

	public String getCachingServiceUrl() {
		return getServiceUrl("caching/");
	}

	public String getEngageServiceUrl() {
		return getServiceUrl("engage/");
	}

	public String getNotificationServiceUrl() {
		return getServiceUrl("notification/");
	}

	protected String getServiceUrl(String service) {
		return (serverBase.endsWith("/") ? serverBase : serverBase + "/") + service;
	}
}
