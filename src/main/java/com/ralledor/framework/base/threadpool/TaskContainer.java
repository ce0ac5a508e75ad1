package com.ralledor.framework.base.threadpool;

/**
 * A named unit of work for the thread pool.
 */
public abstract class TaskContainer implements Runnable {
    public abstract void doTask();

    public abstract String getTaskName();

    @Override
    public void run() {
        doTask();
    }
}
