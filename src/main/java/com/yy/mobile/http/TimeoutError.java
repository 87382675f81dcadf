package com.yy.mobile.http;

/**
 * The socket or the connection timed out, or the connection was reset.
 */
public class TimeoutError extends RequestError {
    /**
     * Used when a timeout is detected without an exception to carry.
     */
    public TimeoutError() {
        super();
    }

    /**
     * Keeps the exception that reported the timeout or reset as the cause.
     */
    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
