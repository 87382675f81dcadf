/*
 * Checked exception for failed requests that can carry the server response and a map of extra
 * diagnostic values. The four string constants are the keys into that map, and toString appends
 * their values to the standard exception text.
 */
package com.yy.mobile.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Exception style class encapsulating request errors
 */
public class RequestError extends Exception {

    /**
     * Set only by the NetworkResponse constructor; every other constructor leaves it null.
     */
    public final NetworkResponse responseData;
    /**
     * Used as map keys in extendMsg, not as values.
     */
    public static final String localIP = "localIP";
    public static final String localDNS = "localDNS";
    public static final String serverIP = "serverIP";
    public static final String requestUrl = "requestUrl";

    public RequestError() {
        responseData = null;
    }

    public RequestError(NetworkResponse response) {
        this.responseData = response;
    }

    public RequestError(String exceptionMessage) {
        super(exceptionMessage);
        this.responseData = null;
    }

    public RequestError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        this.responseData = null;
    }

    public RequestError(Throwable cause) {
        super(cause);
        this.responseData = null;
    }

    /**
     * 用来添加的额外参数
     */
    public Map<String, Object> extendMsg = new HashMap<String, Object>();

    /**
     * Keys that were never filled print as null.
     */
    @Override
    public String toString() {
        return "error:" + super.toString() +
                " localIP:" + extendMsg.get(localIP) +
                " localDNS:" + extendMsg.get(localDNS) +
                " serverIP:" + extendMsg.get(serverIP) +
                " requestUrl"
                + extendMsg.get(requestUrl) + " ";
    }
}
