package com.ralledor.framework.base.threadpool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects task containers; the thread pool drains it, so each added container runs once.
 */
public class RandomInvoker {
    private final List<TaskContainer> tasks = new ArrayList<>();

    public synchronized void add(TaskContainer task) {
        tasks.add(task);
    }

    /**
     * Takes out every container held, in random order.
     */
    synchronized List<TaskContainer> drain() {
        List<TaskContainer> out = new ArrayList<>(tasks);
        tasks.clear();
        Collections.shuffle(out);
        return out;
    }
}
