/*
 * Failure with a cause when no response arrived; a NetworkError subtype.
 */
package com.yy.mobile.http.error;

/**
 * No response arrived.
 */
public class NoConnectionError extends NetworkError {
    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
