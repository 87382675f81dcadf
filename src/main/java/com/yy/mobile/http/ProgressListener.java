/*
 * Callback for transfer progress, called by ProgressTask once per update.
 */
package com.yy.mobile.http;

public interface ProgressListener {
    void onProgress(ProgressInfo info);
}
