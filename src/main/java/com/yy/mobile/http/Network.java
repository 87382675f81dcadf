package com.yy.mobile.http;

/**
 * Sends a request and gives back the raw response.
 */
public interface Network {
    /**
     * Throws a RequestError once the request's retry policy gives up.
     */
    NetworkResponse performRequest(Request2<?> request) throws RequestError;

    void cancel();
}
