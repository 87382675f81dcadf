package com.yy.mobile.util.log;

import android.util.Log;

/**
 * Holds the log settings and writes log lines.
 */
public class LogManager {
    private static final LogConfig CONFIG = new LogConfig();

    /**
     * Log settings; the app sets logDirectory at start.
     */
    public static class LogConfig {
        /**
         * Null until the app sets it.
         */
        public String logDirectory;
    }

    public static LogConfig getConfig() {
        return CONFIG;
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logMessage(String tag, String msg, String detail) {
        // Message and detail are joined as "msg: detail" on one info line.
        Log.i(tag, msg + ": " + detail);
    }
}
