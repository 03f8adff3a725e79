/*
 * Both methods get the list of entities, and unlike the download callbacks neither gets a response
 * code.
 */
package com.weldarix.android.client;

import java.util.List;

public interface ClientMultiUploadCallback<E> {

	void onSucceeded(List<E> entities);

	void onFailed(List<E> entities, Throwable error, String textResponse);
}
