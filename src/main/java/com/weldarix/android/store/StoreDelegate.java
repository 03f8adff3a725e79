package com.weldarix.android.store;

/**
 * The host app's hooks into StoreManager; it is told of each download before the listeners.
 */
public interface StoreDelegate extends StoreListener {
}
