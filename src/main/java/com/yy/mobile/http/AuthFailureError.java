package com.yy.mobile.http;

/**
 * The server answered 401 or 403.
 */
public class AuthFailureError extends RequestError {
    /**
     * Carries the 401 or 403 response it was made from.
     */
    public AuthFailureError(NetworkResponse response) {
        super(response);
    }
}
