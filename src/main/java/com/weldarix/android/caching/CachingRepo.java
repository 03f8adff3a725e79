package com.weldarix.android.caching;

/**
 * The caching data of a store, as Client.downloadCachingRepo reads it from the server.
 */
public class CachingRepo {
}
