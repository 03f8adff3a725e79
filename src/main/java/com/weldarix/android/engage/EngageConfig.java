/*
 * Holds four cache switches for the engage product: whether to use a cache, and whether to
 * download it on a store change, on an engage response, and on an engage response failure. The
 * no-argument constructor turns all four on, the four-argument one sets each explicitly, and
 * toString prints all four.
 */
package com.weldarix.android.engage;

public class EngageConfig {

	public boolean useCache;
	public boolean downloadCacheUponStoreChange;
	public boolean downloadCacheUponEngageResponseReceived;
	public boolean downloadCacheUponEngageResponseFailure;
	
	/**
	 * Every switch is set to true here, unlike Java's false field default, so new EngageConfig()
	 * enables caching and all three download triggers.
	 */
	public EngageConfig() {
		useCache = true;
		downloadCacheUponStoreChange = true;
		downloadCacheUponEngageResponseReceived = true;
		downloadCacheUponEngageResponseFailure = true;
	}

	public EngageConfig(boolean useCache, boolean downloadCacheUponStoreChange,
			boolean downloadCacheUponEngageResponseReceived,
			boolean downloadCacheUponEngageResponseFailure) {
		super();
		this.useCache = useCache;
		this.downloadCacheUponStoreChange = downloadCacheUponStoreChange;
		this.downloadCacheUponEngageResponseReceived = downloadCacheUponEngageResponseReceived;
		this.downloadCacheUponEngageResponseFailure = downloadCacheUponEngageResponseFailure;
	}
	
	@Override
	public String toString() {
		return "EngageConfig [useCache=" + useCache
				+ ", downloadCacheUponStoreChange="
				+ downloadCacheUponStoreChange
				+ ", downloadCacheUponEngageResponseReceived="
				+ downloadCacheUponEngageResponseReceived
				+ ", downloadCacheUponEngageResponseFailure="
				+ downloadCacheUponEngageResponseFailure + "]";
	}
}
