package com.ralledor.col.framework.run.tsmac.tasks;

import com.ralledor.col.framework.accschdr.entity.ColTask;

import java.util.Map;

/**
 * TSMacTask：采集调度下发的一个最小MO的任务信息
 */
public class TSMacTask {
	/** task status */
	private int taskStatus = TSMacTaskStatus.TASK_NEW;
	/** colTask from schdr */
	private ColTask colTask;
	/** col task type */
	private int collectType = -1;
	/** col unit id */
	private String colUnitID = "";
	/**
	 * Passed on to NeInterfaceConfigTask. Null unless set.
	 */
	private Map<String, Object> params;

	/**
	 * Argument order is type, status, task, unit id.
	 */
	public TSMacTask(int collectType, int taskStatus, ColTask colTask,
			String colUnitID) {
		this.taskStatus = taskStatus;
		this.colTask = colTask;
		this.colUnitID = colUnitID;
		this.collectType = collectType;
	}

	/**
	 * Leaves status TASK_NEW, collectType -1, and colTask and params null.
	 */
	public TSMacTask() {
	};

	/**
	 * get task status
	 */
	public int getTaskStatus() {
		return taskStatus;
	}

	/**
	 * get col task
	 */
	public ColTask getColTask() {
		return colTask;
	}

	/**
	 * get col type
	 */
	public int getCollectType() {
		return collectType;
	}

	/**
	 * get unit uuid
	 */
	public String getColUnitID() {
		return colUnitID;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * set task status
	 */
	public void setTaskStatus(int taskStatus) {
		// TSMacTaskMgrt selects a task only when it is not READY, RUNNING or TERMINATION.
		this.taskStatus = taskStatus;
	}

	/**
	 * set col task
	 */
	public void setColTask(ColTask colTask) {
		this.colTask = colTask;
	}

	/**
	 * set col type
	 */
	public void setCollectType(int collectType) {
		this.collectType = collectType;
	}

	/**
	 * set colUnitID
	 */
	public void setColUnitID(String colUnitID) {
		this.colUnitID = colUnitID;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
