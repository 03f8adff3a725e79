package com.weldarix.android.rest;

/**
 * Supported Http methods.
 */
public enum HttpMethod {
    HttpGet, HttpPost, HttpPut, HttpDelete
}
