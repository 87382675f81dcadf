package com.yy.mobile.http;

/**
 * Cached responses.
 */
public class Cache {
    /**
     * A cached body with the validators that make a revalidation conditional.
     */
    public static class Entry {
        public byte[] data;
        /**
         * etag and serverDate are sent as If-None-Match and If-Modified-Since on revalidation.
         */
        public String etag;
        /**
         * The response's Date, in milliseconds; 0 when unknown.
         */
        public long serverDate;
    }
}
