package com.yy.mobile.http;

/**
 * Cache settings of one request.
 */
public class CacheConfig {
    /**
     * On unless switched off; parseCacheHeaders then returns null.
     */
    public boolean shouldCache = true;
}
