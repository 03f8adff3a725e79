/*
 * Like the single download callback, except that success delivers a list of entities with the
 * code.
 */
package com.weldarix.android.client;

import java.util.List;

public interface ClientMultiDownloadCallback<E> {

	void onSucceeded(int code, List<E> entities);

	void onFailed(int code, Throwable error, String textResponse);
}
