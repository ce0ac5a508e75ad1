/*
 * Runs one full collection unit on the thread pool and reports its result. doTask marks the
 * TSMacTask running, runs an NeTask with the task id, unit id and collect models, then marks the
 * task terminated. It stamps the task id on the returned progress and reports it through
 * AccShdrProxy. The finally block always removes the unit's entry from the manager's queue, on
 * success and on failure alike.
 */
package com.ralledor.col.framework.run.tsmac.tasks;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.proxy.AccShdrProxy;
import com.ralledor.col.framework.run.coltasks.ne.NeTask;
import com.ralledor.framework.base.threadpool.TaskContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one full collection task (one unit of a scheduler task) on the pool, reports its progress
 * and frees its place in the manager's queues. TSMacTaskExecutor::new is the productor for
 * full collection.
 */
public class TSMacTaskExecutor extends TaskContainer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TSMacTaskExecutor.class);

    private final TSMacTaskMgrt taskMgrt;

    private final TSMacTask tsmacTask;

    public TSMacTaskExecutor(TSMacTaskMgrt taskMgrt, TSMacTask tsmacTask) {
        this.taskMgrt = taskMgrt;
        this.tsmacTask = tsmacTask;
    }

    @Override
    public void doTask() {
        String taskId = tsmacTask.getColTask().getTaskId();
        try {
            tsmacTask.setTaskStatus(TSMacTaskStatus.TASK_RUNNING);
            ColProgress progress = new NeTask(taskId, tsmacTask.getColUnitID(),
                    tsmacTask.getColTask().getColModels()).execute();
            tsmacTask.setTaskStatus(TSMacTaskStatus.TASK_TERMINATION);
            progress.setTaskId(taskId);
            // Reads the first result entry; if the list is empty this throws, the report below is
            // skipped, and finally still frees the queue entry.
            LOGGER.warn("Task {} @ {} done, result {}", tsmacTask.getColUnitID(), taskId,
                    progress.getColResult().get(0).getResult());
            AccShdrProxy.reportProgress(progress);
        } catch (ServiceException e) {
            LOGGER.error("Task {} @ {} progress not reported", tsmacTask.getColUnitID(), taskId, e);
        } finally {
            // The key joins task id and unit id with an underscore, e.g. task "t1" and unit "ne7"
            // give "t1_ne7".
            taskMgrt.removeTaskFromQueue(taskId + "_" + tsmacTask.getColUnitID());
        }
    }

    @Override
    public String getTaskName() {
        return tsmacTask.getColUnitID();
    }
}
