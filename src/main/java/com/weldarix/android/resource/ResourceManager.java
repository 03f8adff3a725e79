package com.weldarix.android.resource;

/**
 * ResourceManager loads/caches a resource from a given URL.
 *
 */
abstract public class ResourceManager {
	
	/**
	 * Directory name under the context directory used by the shared instance.
	 */
	public static final String GENERAL_RESOURCE_DIR = "engage_resources";
	
	public abstract String getResource(String url);
	
	/**
	 * try to load the given url
	 * @param url the url of the remote resource
	 * @param callback callback when loading is done
	 * @param timeOut the timeout for one network connection attempt
	 * @param maxAttempts the maximum attempts we can try for loading the resource
	 */
	public abstract void loadUrl(String url, ResourceCallback callback, long timeOut, int maxAttempts);
	
	/**
	 * try to load the given url
	 * @param url the url of the remote resource 
	 * @param directory whether the remote resource is a directory which will be unzipped at the local
	 * @param callback callback when loading is done
	 * @param timeOut the timeout for one network connection attempt
	 * @param maxAttempts the maximum attempts we can try for loading the resource
	 */
	public abstract void loadUrl(String url, boolean directory, ResourceCallback callback, long timeOut, int maxAttempts);
	
	
	private static ResourceManager instance = null;
	
	/**
	 * Lazily creates one shared DefaultResourceManager in engage_resources with an empty
	 * extension, ttl 0 so entries never expire, and persistence on. Its Handler binds to the
	 * thread of the first call.
	 */
	public static ResourceManager sharedInstance() {
		if (instance == null) {
			instance = new DefaultResourceManager(GENERAL_RESOURCE_DIR, "");
		}
		return instance;
	}
	
}
