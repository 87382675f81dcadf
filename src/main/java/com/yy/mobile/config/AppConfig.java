/*
 * Holds one process-wide debug flag behind a single shared instance; RequestLog reads it, and the
 * tests switch it.
 */
package com.yy.mobile.config;

/**
 * App-wide settings; the app sets them at start.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    /**
     * Volatile, so a flag set on one thread is seen by readers on others.
     */
    private volatile boolean debuggable = false;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }
}
