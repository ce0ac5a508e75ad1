package com.ralledor.framework.base.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process's worker pool: a fixed number of daemon threads.
 */
public final class ThreadPool {
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadPool.class);

    /** the largest number of running tasks a collector may be configured for */
    private static final int POOL_SIZE = 128;

    private static final ThreadPool INSTANCE = new ThreadPool();

    private final AtomicInteger threadNo = new AtomicInteger();

    private final ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE, r -> {
        Thread t = new Thread(r, "col-pool-" + threadNo.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private ThreadPool() {
    }

    public static ThreadPool getInstance() {
        return INSTANCE;
    }

    /**
     * Hands every container the invoker holds to the pool, in random order, and empties the invoker.
     */
    public void execute(RandomInvoker invoker) {
        for (TaskContainer task : invoker.drain()) {
            pool.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOGGER.error("task {} failed", task.getTaskName(), e);
                }
            });
        }
    }
}
