/*
 * Stand-in for a class of an outside framework that cannot be had here: only the member that
 * LogZipCompress calls, returning a SimpleDateFormat of the given pattern.
 */
package tv.athena.util;

import java.text.SimpleDateFormat;

public class TimeUtils {
    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
