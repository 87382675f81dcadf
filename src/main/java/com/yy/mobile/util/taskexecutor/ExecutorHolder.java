package com.yy.mobile.util.taskexecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread pool that background work shares.
 */
public enum ExecutorHolder {
    INSTANCE;

    /**
     * A cached pool: threads are created on demand without a bound and reused while idle.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public ExecutorService getExecutorService() {
        return executorService;
    }
}
