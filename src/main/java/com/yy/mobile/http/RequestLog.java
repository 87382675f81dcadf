package com.yy.mobile.http;

import android.util.Log;

import com.yy.mobile.config.AppConfig;

/**
 * Logging of the HTTP layer. A message is formatted with String.format only when arguments are
 * given; verbose and debug lines are written only in debuggable builds.
 */
public class RequestLog {
    public static final String TAG = "YYHttp";

    public static boolean isDebugEnabled() {
        return AppConfig.getInstance().isDebuggable();
    }

    public static void verbose(String msg, Object... args) {
        // Checked on every call, so setDebuggable takes effect at once.
        if (isDebugEnabled()) {
            Log.v(TAG, format(msg, args));
        }
    }

    public static void debug(String msg, Object... args) {
        if (isDebugEnabled()) {
            Log.d(TAG, format(msg, args));
        }
    }

    public static void info(String msg, Object... args) {
        Log.i(TAG, format(msg, args));
    }

    public static void warn(String msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void error(Throwable tr, String msg, Object... args) {
        Log.e(TAG, format(msg, args), tr);
    }

    private static String format(String msg, Object... args) {
        // Without arguments the message is used as is, so a literal '%' in it needs no escaping.
        return args.length == 0 ? msg : String.format(msg, args);
    }
}
