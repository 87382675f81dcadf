/*
 * Counts retries and grows the timeout on each; retry returns while retries remain and rethrows
 * the given error once the count passes maxRetries.
 */
package com.yy.mobile.http;

/**
 * Allows maxRetries retries, growing the timeout by timeout * backoffMultiplier on each.
 */
public class DefaultRetryPolicy implements RetryPolicy {
    private int currentTimeoutMs;
    private int currentRetryCount;
    private final int maxRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public void retry(Request2<?> request, RequestError error) throws RequestError {
        currentRetryCount++;
        // With 1000 ms and multiplier 1f the timeout goes 1000, 2000, 4000; with maxRetries 2 the
        // third call throws, with the count at 3.
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxRetries) {
            throw error;
        }
    }
}
