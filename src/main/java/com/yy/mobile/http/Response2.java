package com.yy.mobile.http;

/**
 * A parsed result with the cache entry made from its response.
 */
public class Response2<T> {
    public final T result;
    /**
     * Null when the request must not be cached.
     */
    public final Cache.Entry cacheEntry;

    private Response2(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
    }

    public static <T> Response2<T> success(T result, Cache.Entry entry) {
        return new Response2<T>(result, entry);
    }
}
