package com.yy.mobile.util.log;

/**
 * Hands failure reports on. This library has no report service, so a report goes to the log.
 */
public class LogReporter {
    private static final String TAG = "LogReporter";

    public static void report(String key, String message) {
        // key becomes the message and message becomes the detail of one info line.
        LogManager.logMessage(TAG, key, message);
    }
}
