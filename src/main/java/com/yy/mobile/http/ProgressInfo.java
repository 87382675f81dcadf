package com.yy.mobile.http;

/**
 * Bytes transferred so far out of the total.
 */
public class ProgressInfo {
    public final long transferred;
    /**
     * total is the full length; transferred reaches it on the last update.
     */
    public final long total;

    public ProgressInfo(long transferred, long total) {
        this.transferred = transferred;
        this.total = total;
    }
}
