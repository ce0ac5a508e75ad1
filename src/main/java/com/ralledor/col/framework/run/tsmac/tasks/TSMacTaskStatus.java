package com.ralledor.col.framework.run.tsmac.tasks;

/**
 * task status
 */
public class TSMacTaskStatus {
	/** new Task */
	public static final int TASK_NEW = 0;

	/** ready Task */
	public static final int TASK_READY = 1;

	/** running Task */
	public static final int TASK_RUNNING = 2;

	/** pending Task */
	public static final int TASK_PENDING = 3;

	/** termination Task */
	public static final int TASK_TERMINATION = 4;
}
