package com.yy.mobile.http;

import java.util.Date;
import java.util.Map;

import okhttp3.internal.http.HttpDate;

/**
 * Reads the charset and the cache validators from response headers.
 */
public class HttpHeaderParser {
    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    /**
     * The charset of Content-Type, else ISO-8859-1.
     */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = header(headers, "Content-Type");
        if (contentType != null) {
            // A parameter without exactly one '=' is skipped. The value keeps any quotes, so
            // charset="UTF-8" yields "UTF-8" with its quotes.
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        // ISO-8859-1 is the HTTP default for text sent without a charset.
        return DEFAULT_CHARSET;
    }

    /**
     * Null when the request must not be cached, else an entry of the response's data, ETag and
     * Date.
     */
    public static Cache.Entry parseCacheHeaders(NetworkResponse response, CacheConfig cacheConfig, Request2<?> request) {
        if (!cacheConfig.shouldCache) {
            return null;
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = header(response.headers, "ETag");
        String date = header(response.headers, "Date");
        // An unparsable Date makes HttpDate.parse return null, which is stored as 0.
        Date serverDate = date == null ? null : HttpDate.parse(date);
        entry.serverDate = serverDate == null ? 0 : serverDate.getTime();
        return entry;
    }

    private static String header(Map<String, String> headers, String name) {
        // Header names are case-insensitive but map keys are not, so this scans every entry; the
        // first match wins.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
