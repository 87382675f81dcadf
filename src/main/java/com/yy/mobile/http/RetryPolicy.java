package com.yy.mobile.http;

/**
 * Decides whether a failed request is sent again.
 */
public interface RetryPolicy {
    /**
     * The number of retries counted so far by retry.
     */
    int getCurrentRetryCount();

    /**
     * Returns when the request may be sent again; throws the error when no retry is left.
     */
    void retry(Request2<?> request, RequestError error) throws RequestError;
}
