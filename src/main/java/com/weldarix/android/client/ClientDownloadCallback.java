/*
 * Reports a single-entity download: the entity on success, else the error and response text.
 */
package com.weldarix.android.client;

public interface ClientDownloadCallback<E> {

	void onSucceeded(int code, E entity);

	void onFailed(int code, Throwable error, String textResponse);
}
