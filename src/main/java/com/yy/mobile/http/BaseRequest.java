/*
 * Carries one request's URL, method code, headers, params, body, cache entry and retry policy for
 * a Network to read, and routes outcomes back to the caller. Results and errors are posted through
 * the Delivery, so the listeners run on the main thread, while progress runs as a ProgressTask on
 * the shared YYTaskExecutor pool. A subclass supplies parseNetworkResponse, which must set
 * parsedResponse before postResponse is called. The header and param maps are live, so callers add
 * entries to the maps the getters return.
 */
package com.yy.mobile.http;

import com.yy.mobile.util.taskexecutor.YYTaskExecutor;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * Holds what a request carries and hands its result to the listeners through the Delivery.
 */
public abstract class BaseRequest<T> implements Request2<T> {
    /**
     * Method code as Request2 lists them: 0 is GET, so a request is a GET until a subclass or
     * caller sets another code.
     */
    protected int method = 0;
    protected String url;
    protected Response2<T> parsedResponse;
    protected CacheConfig cacheConfig = new CacheConfig();

    private final Delivery delivery;
    private final Listener<T> listener;
    private final ErrorListener errorListener;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Map<String, Object> httpParams = new HashMap<String, Object>();
    private RequestBody body;
    private Cache.Entry cacheEntry;
    private RetryPolicy retryPolicy;
    /**
     * Download progress; an UploadRequest keeps its upload listener in a field of its own.
     */
    private ProgressListener progressListener;

    public BaseRequest(Delivery delivery, String url, Listener<T> listener, ErrorListener errorListener) {
        this.delivery = delivery;
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getMethod() {
        return method;
    }

    @Override
    public RequestBody getBody() {
        return body;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Map<String, Object> getHttpParams() {
        return httpParams;
    }

    @Override
    public Object getTag() {
        return this;
    }

    @Override
    public Cache.Entry getCacheEntry() {
        return cacheEntry;
    }

    public void setCacheEntry(Cache.Entry cacheEntry) {
        this.cacheEntry = cacheEntry;
    }

    public void setShouldCache(boolean shouldCache) {
        cacheConfig.shouldCache = shouldCache;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    @Override
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void postProgress(ProgressInfo info) {
        // Progress goes to the shared pool, not the Delivery, so this listener runs off the main
        // thread; the listener is read at call time, and ProgressTask skips a null one.
        YYTaskExecutor.execute(new ProgressTask(this, getProgressListener(), info));
    }

    @Override
    public void postResponse() {
        // parsedResponse must already be set by parseNetworkResponse; the result is read here on
        // the calling thread, and only the listener call is posted.
        final T result = parsedResponse.result;
        delivery.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(result);
            }
        });
    }

    @Override
    public void postError(final RequestError error) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                errorListener.onErrorResponse(error);
            }
        });
    }
}
