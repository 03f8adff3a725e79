package com.weldarix.android.caching;

/**
 * The host app's hooks into CachingManager.
 */
public interface CachingDelegate {
}
