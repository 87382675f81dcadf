/*
 * Describes an upload sent as a POST with caching turned off, whose reply body is decoded into a
 * String. Upload progress is posted through the task executor to an optional listener, and the
 * traffic is reported under its own type and tag.
 */
package com.yy.mobile.http;

import com.yy.mobile.util.taskexecutor.YYTaskExecutor;

import java.io.UnsupportedEncodingException;

/**
 * An upload request for raw data.
 *
 */
public class UploadRequest<T> extends BaseRequest {
    /**
     * Stack used to send the upload; a HurlStack is created when the caller passes null.
     */
    protected HttpStack httpStack;

    /**
     * Default socket timeout in milliseconds
     */
    public static final int TIMEOUT_MS = 6 * 1000;

    /**
     * Default number of retries
     */
    public static final int DEFAULT_MAX_RETRIES = 3;

    /**
     * Default back off multiplier
     */
    public static final float BACKOFF_MULT = 0.4f;

    public static final String TRAFFIC_TAG = "UploadTraffic";

    /**
     * 上传进度回调
     */
    protected ProgressListener progressListener;


    /**
     * Delegates with no progress listener, so the default retry policy applies.
     */
    public UploadRequest(String url, HttpStack httpStack, Listener<T> listener, ErrorListener errorListener) {
        this(url, httpStack, listener, errorListener, null);
    }

    /**
     * Default retry policy: 6-second timeout, 3 retries and a 0.4 backoff multiplier.
     */
    public UploadRequest(String url, HttpStack httpStack, Listener<T> listener, ErrorListener errorListener, ProgressListener progressListener) {
        super(new Delivery(), url, listener, errorListener);
        // POST
        method = 1;
        this.progressListener = progressListener;

        if (httpStack == null) {
            httpStack = new HurlStack();
        }
        this.httpStack = httpStack;
        setShouldCache(false);
        setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT_MS, DEFAULT_MAX_RETRIES, BACKOFF_MULT));
    }

    /**
     * Same setup as the constructor above, but the given retry policy is used as is.
     */
    public UploadRequest(String url, HttpStack httpStack, Listener<T> listener, ErrorListener errorListener, ProgressListener progressListener, RetryPolicy retryPolicy) {
        super(new Delivery(), url, listener, errorListener);
        // POST
        method = 1;
        this.progressListener = progressListener;

        if (httpStack == null) {
            httpStack = new HurlStack();
        }
        this.httpStack = httpStack;
        setShouldCache(false);
        setRetryPolicy(retryPolicy);
    }

    @Override
    public void parseNetworkResponse(NetworkResponse response) {
        RequestLog.verbose(this.getClass().getName() + " parse network response" + " url=" + url);

        String parsed;
        try {
            // The charset comes from the response headers; if it is not supported, the platform
            // default charset is used instead.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }

        // Cache headers are parsed with this request's cacheConfig.
        parsedResponse = Response2.success(parsed, HttpHeaderParser.parseCacheHeaders(response, cacheConfig, this));
    }

    /**
     * Each call queues a ProgressTask on YYTaskExecutor, so the listener is not called on the
     * reporting thread.
     */
    public void onProgress(long transferredBytes, long totalSize) {
        ProgressInfo info = new ProgressInfo(transferredBytes, totalSize);
        YYTaskExecutor.execute(new ProgressTask(this, progressListener, info));
    }

    @Override
    public int getTrafficType() {
        return 1;
    }

    @Override
    public String getTrafficTag() {
        return TRAFFIC_TAG;
    }
}
