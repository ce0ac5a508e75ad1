/*
 * Builds a runnable TaskContainer for one TSMacTask; TSMacTaskMgrt passes itself, so the container
 * can reach its queues.
 */
package com.ralledor.col.framework.run.tsmac.intf;

import com.ralledor.col.framework.run.tsmac.tasks.TSMacTask;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTaskMgrt;
import com.ralledor.framework.base.threadpool.TaskContainer;

public interface ITaskContainerProductor {
	TaskContainer product(TSMacTaskMgrt taskMgrt,TSMacTask task);
}
