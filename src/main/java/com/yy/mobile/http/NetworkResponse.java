package com.yy.mobile.http;

import java.util.Map;

/**
 * Status, body and headers of one response; notModified is true for a 304 answered from the cache.
 */
public class NetworkResponse {
    public final int statusCode;
    /**
     * For a 304 answered from the cache this holds the cached entry's data, not an empty body.
     */
    public final byte[] data;
    public final Map<String, String> headers;
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.notModified = notModified;
    }
}
