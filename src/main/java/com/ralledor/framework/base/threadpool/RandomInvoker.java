package com.ralledor.framework.base.threadpool;

/**
 * A batch of tasks handed to the thread pool together (skeleton; filled by a later issue).
 */
public class RandomInvoker {
    public void add(TaskContainer task) {
    }
}
