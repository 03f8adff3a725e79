package com.weldarix.android.store;

/**
 * Answers one store repository download, with its progress in percent.
 */
public interface StoreDownloadCallback extends StoreListener {

    void onDownloadProgress(int progress);
}
