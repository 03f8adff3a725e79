/*
 * Receives the outcome of a text-based request: a cancellation, a parsed result, or an error.
 */
package com.weldarix.android.rest;

import org.apache.http.Header;

/**
 * Generic callback for TextBasedRestRequest
 */
public interface TextBasedRestRequestCallback<R> {
    void onCanceled(RestRequest.CancelReason cancelReason);

    void onResult(int code, Header[] headers, R result);

    /**
     * The code is -1 and the headers are null when the request failed before it was sent.
     */
    void onError(int code, Header[] headers, String responseString, Throwable e);
}
