package com.yy.mobile.http;

/**
 * Hands one progress update to the listener; a null listener does nothing.
 */
public class ProgressTask implements Runnable {
    private final Request2<?> request;
    private final ProgressListener listener;
    private final ProgressInfo info;

    public ProgressTask(Request2<?> request, ProgressListener listener, ProgressInfo info) {
        this.request = request;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        // Requests without a progress listener still post tasks, so null is expected here.
        if (listener != null) {
            listener.onProgress(info);
        }
    }
}
