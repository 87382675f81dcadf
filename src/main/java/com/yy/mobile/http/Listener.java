/*
 * Callback that receives a request's parsed result as postResponse delivers it.
 */
package com.yy.mobile.http;

public interface Listener<T> {
    void onResponse(T response);
}
