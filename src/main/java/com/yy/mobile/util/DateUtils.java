/*
 * Builds a new SimpleDateFormat on each call, so callers never share an instance.
 */
package com.yy.mobile.util;

import java.text.SimpleDateFormat;

public class DateUtils {
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
