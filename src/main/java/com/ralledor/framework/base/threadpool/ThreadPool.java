package com.ralledor.framework.base.threadpool;

/**
 * The process's worker pool (skeleton; filled by a later issue).
 */
public final class ThreadPool {
    private static final ThreadPool INSTANCE = new ThreadPool();

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(RandomInvoker invoker) {
    }
}
