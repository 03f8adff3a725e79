package com.weldarix.android.client;

/**
 * Both methods get the very instance that was uploaded.
 */
public interface ClientUploadCallback<E> {

	void onSucceeded(E entity);

	void onFailed(E entity, Throwable error, String textResponse);
}
