package com.yy.mobile.util.taskexecutor;

/**
 * Runs tasks on the shared pool.
 */
public class YYTaskExecutor {
    public static void execute(Runnable task) {
        // Returns at once; the task runs later on a pool thread.
        ExecutorHolder.INSTANCE.getExecutorService().execute(task);
    }
}
