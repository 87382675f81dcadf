/*
 * Callback that receives a request's failure as postError delivers it.
 */
package com.yy.mobile.http;

public interface ErrorListener {
    void onErrorResponse(RequestError error);
}
