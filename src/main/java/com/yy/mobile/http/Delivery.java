package com.yy.mobile.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs listener calls on the main thread.
 */
public class Delivery {
    /**
     * Bound to the main looper, so posts from any thread run there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        handler.post(task);
    }
}
