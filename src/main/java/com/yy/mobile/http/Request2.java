package com.yy.mobile.http;

import java.util.Map;

import okhttp3.RequestBody;

/**
 * A request as a Network sends it. Method codes: 0 GET, 1 POST, 2 PUT, 3 DELETE.
 */
public interface Request2<T> {
    String getUrl();

    int getMethod();

    RequestBody getBody();

    Map<String, String> getHeaders();

    Map<String, Object> getHttpParams();

    Object getTag();

    Cache.Entry getCacheEntry();

    RetryPolicy getRetryPolicy();

    ProgressListener getProgressListener();

    /**
     * May be called from a network thread; the update is handed to the shared pool.
     */
    void postProgress(ProgressInfo info);

    /**
     * Must run before postResponse, which delivers the result it parsed.
     */
    void parseNetworkResponse(NetworkResponse response);

    int getTrafficType();

    String getTrafficTag();

    void postResponse();

    void postError(RequestError error);
}
