package com.weldarix.android.store;

/**
 * Told when a store repository download ends.
 */
public interface StoreListener {

    void onStoreRepoDownloaded(StoreRepo repo);

    void onStoreRepoDownloadFailed(StoreRepoDownloadToken token, Throwable error, String textResponse);
}
