/*
 * RequestError raised for bad server replies, with or without the response.
 */
package com.yy.mobile.http;

public class ServerError extends RequestError {
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
        super();
    }

    public ServerError(String error) {
        super(error);
    }
}
