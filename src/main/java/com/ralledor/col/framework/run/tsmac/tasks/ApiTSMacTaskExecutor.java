/*
 * Runs one TSMacTask synchronously in the caller's thread. Calling doTask sets the task to
 * running, logs its models, runs an NeInterfaceConfigTask built from the task id, unit id, models
 * and params, keeps the last ErrInfoReturn and the result map, and sets the task to terminated.
 * getResult and getErrInfo only hold values after doTask has returned. CommQueryWithConfig calls
 * doTask directly instead of through a thread pool.
 */
package com.ralledor.col.framework.run.tsmac.tasks;

import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.entity.ErrInfoReturn;
import com.ralledor.col.framework.run.coltasks.ne.NeInterfaceConfigTask;
import com.ralledor.framework.base.threadpool.TaskContainer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cmgr-cbb
 */
public class ApiTSMacTaskExecutor extends TaskContainer {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ApiTSMacTaskExecutor.class);
	private final TSMacTask tsmacTask;
	/**
	 * Stays null until doTask completes; it is filled from the NeInterfaceConfigTask after execute
	 * returns.
	 */
	private Map<String, List<Object>> result;
	/**
	 * Only the last ErrInfoReturn of the collection progress is kept.
	 */
	private ErrInfoReturn errInfo;

	/**
	 * 构造一个TSMacTaskExecutor
	 * 
	 * @param tsmacTask
	 *            Task
	 */
	public ApiTSMacTaskExecutor(TSMacTask tsmacTask) {
		this.tsmacTask = tsmacTask;
	}

	/**
	 * 执行一个采集任务
	 */
	public void doTask() {
		// The status is set on the shared TSMacTask object, so anyone holding the task sees
		// RUNNING during the collection and TERMINATION afterwards.
		tsmacTask.setTaskStatus(TSMacTaskStatus.TASK_RUNNING);
		StringBuilder sb = new StringBuilder();
		// Each model is followed by ", ", so the logged string ends with a trailing separator.
		for (ColInvRange colModel : tsmacTask.getColTask().getColModels()) {
			sb.append(colModel.toString()).append(", ");
		}
		LOGGER.error("Task neUuid={}, taskId={}, col models is={}",
				tsmacTask.getColUnitID(), tsmacTask.getColTask().getTaskId(),
				sb.toString());
		// 设备采集
		doTask(tsmacTask);
		// TERMINATION is set only if the collection returns normally; an exception from the inner
		// doTask leaves the task in RUNNING.
		tsmacTask.setTaskStatus(TSMacTaskStatus.TASK_TERMINATION);
		LOGGER.error("Task: {} @ {} taskStatus: {} is termination....",
				tsmacTask.getColUnitID(), tsmacTask.getColTask().getTaskId(),
				tsmacTask.getTaskStatus());
	}

	/**
	 * doTask
	 * 
	 * @param task
	 *            TSMacTask
	 */
	private void doTask(TSMacTask task) {

		// The inner task gets the ColTask id, the unit id and the ColInvRange list, and the
		// TSMacTask params are passed separately.
		NeInterfaceConfigTask neInfConfigTask = new NeInterfaceConfigTask(task
				.getColTask().getTaskId(), task.getColUnitID(), task
				.getColTask().getColModels());
		neInfConfigTask.setParams(task.getParams());
		ColProgress colProgress = neInfConfigTask.execute();

		// keep the last error info of the collection progress
		List<ErrInfoReturn> colResult = colProgress.getColResult();
		// Takes the last entry, so the progress needs at least one result; an empty list makes
		// get(-1) throw.
		int lastResultIndex = colResult.size() - 1;
		errInfo = colResult.get(lastResultIndex);
		result = neInfConfigTask.getResult();
	}

	/**
	 * get task name
	 */
	public String getTaskName() {
		return tsmacTask.getColUnitID();
	}

	/**
	 * Returns null before doTask has run.
	 */
	public Map<String, List<Object>> getResult() {
		return result;
	}

	public ErrInfoReturn getErrInfo() {
		return errInfo;
	}
}
