package com.yy.mobile.http.httpsparser;

public class UrlUtils {
    /**
     * The host of a URL, with or without scheme, user and port (an IPv6 host without its
     * brackets); null when there is none.
     */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        String rest = url.trim();
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd >= 0) {
            rest = rest.substring(schemeEnd + 3);
        }
        int end = 0;
        // The authority ends at the first '/', '?' or '#', or at the end of the string.
        while (end < rest.length() && "/?#".indexOf(rest.charAt(end)) < 0) {
            end++;
        }
        // Only the last '@' before that end begins the host: a@b@h:1 gives h.
        rest = rest.substring(rest.lastIndexOf('@', end - 1) + 1, end);
        if (rest.startsWith("[")) {
            int close = rest.indexOf(']');
            // "[]" or an unclosed bracket gives null.
            return close > 1 ? rest.substring(1, close) : null;
        }
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            rest = rest.substring(0, colon);
        }
        return rest.isEmpty() ? null : rest;
    }
}
