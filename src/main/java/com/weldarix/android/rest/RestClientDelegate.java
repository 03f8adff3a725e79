package com.weldarix.android.rest;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * Let RestClient user to intercept the http request and response.
 *
 */
public interface RestClientDelegate {
    void onHttpRequestIntercepted(HttpRequest httpRequest, HttpContext context);

    void onHttpResponseIntercepted(HttpResponse httpResponse, HttpContext context);
}
