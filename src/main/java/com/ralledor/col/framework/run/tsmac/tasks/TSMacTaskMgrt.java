/*
 * Keeps and schedules collection tasks that the scheduler hands out. A static block may raise or
 * lower the concurrency limit from col_config.json. handleTasks fetches new tasks while the stored
 * count is under that limit, chosen by collector type. It then picks stored tasks that are not
 * READY, RUNNING or TERMINATION, up to the limit minus those already executing. It marks them
 * READY, wraps each through the productor, and runs them on the shared ThreadPool. Two concurrent
 * maps use the key "taskId_unitId": tsMacTasks holds every known task and executingTasks those
 * handed to the pool. Entries leave only through the public remove methods.
 */
package com.ralledor.col.framework.run.tsmac.tasks;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.accschdr.entity.ColParamter;
import com.ralledor.col.framework.accschdr.entity.ColTask;
import com.ralledor.col.framework.accschdr.entity.SouthObject;
import com.ralledor.col.framework.accschdr.entity.SubTaskObj;
import com.ralledor.col.framework.accschdr.proxy.AccShdrProxy;
import com.ralledor.col.framework.run.collector.Collector;
import com.ralledor.col.framework.run.collector.CollectorType;
import com.ralledor.col.framework.run.tsmac.intf.ITaskContainerProductor;
import com.ralledor.framework.base.threadpool.RandomInvoker;
import com.ralledor.framework.base.threadpool.TaskContainer;
import com.ralledor.framework.base.threadpool.ThreadPool;
import com.utraffic.cbb.common.util.JsonUtil;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * task manager
 */
public class TSMacTaskMgrt {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TSMacTaskMgrt.class);
	/**
	 * Static, so it is shared by every instance; the default is 50 unless the config file gives an
	 * accepted value.
	 */
	private static int maxRunningTasksSupport = 50;
	/**
	 * A static lock, so selection in getExecutableTasks is serialized across all instances.
	 */
	private static final Object LOCK = new Object();

	static {
		// 读取配置文件
		File colConfigFile = new File(SysEnvironment.getEtcPath()
				+ File.separator + "col_config.json");
		ObjectMapper mapper = new ObjectMapper();
		// A missing file, or a path that is not a regular file, keeps the default without logging.
		if (colConfigFile.isFile() && colConfigFile.exists()) {
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			try {
				// The JSON is read into a raw Map, and the value is unboxed as an Integer when
				// read.
				Map<String, Integer> queueConfig = mapper.readValue(
						colConfigFile, Map.class);

				if (queueConfig != null
						&& queueConfig.containsKey("maxRunningTasks")) {
					int configMaxRT = queueConfig.get("maxRunningTasks");
					// Only values from 6 to 128 are accepted. For example, 200 or 5 leaves the
					// limit at 50, and 64 sets it to 64.
					if (configMaxRT > 5 && configMaxRT < 129) {
						maxRunningTasksSupport = configMaxRT;
					}
				}

				LoggerFactory.getLogger(TSMacTaskMgrt.class).warn(
						"Max running tasks is : " + maxRunningTasksSupport);
			} catch (IOException e) {
				LoggerFactory.getLogger(TSMacTaskMgrt.class).error(
						"read col config file error!");
			}
		}
	}

	/**
	 * 获得最大支持并行任务数
	 * 
	 * @return 正在运行的任务个数，即线程池中的线程数
	 */
	public static int getMaxRunningTasksSupport() {
		return maxRunningTasksSupport;
	}

	/**
	 * Converts between types by serializing obj to JSON and reading it back as type; getColTasks
	 * uses it to turn a task's column parameter into a ColParamter.
	 */
	public static <T> T convertFrom(Object obj, Class<T> type) {
		return JsonUtil.fromJson(JsonUtil.toJson(obj), type);
	}

	/**
	 * One invoker is shared across cycles; each execTasks call adds the new containers to it and
	 * then hands it to the pool.
	 */
	private final RandomInvoker rInvoker = new RandomInvoker();
	private Object object = new Object();
	private Map<String, TSMacTask> tsMacTasks = new ConcurrentHashMap<String, TSMacTask>();
	/** could use to remove Task from queue */
	private Map<String, TSMacTask> executingTasks = new ConcurrentHashMap<String, TSMacTask>();

	/**
	 * 获得正在运行的任务队列map
	 */
	public Map<String, TSMacTask> getExecutingTasks() {
		return executingTasks;
	}

	/**
	 * set running task queue.
	 */
	public void setExecutingTasks(Map<String, TSMacTask> executingTasks) {
		this.executingTasks = executingTasks;
	}

	/**
	 * 获得TSMacTask队列
	 */
	public Map<String, TSMacTask> getTsMacTasks() {
		return tsMacTasks;
	}

	/**
	 * 设置 TSMacTask队列
	 *
	 */
	public void setTsMacTasks(Map<String, TSMacTask> tsMacTasks) {
		this.tsMacTasks = tsMacTasks;
	}

	/**
	 * 采集业务逻辑
	 */
	public void handleTasks(ITaskContainerProductor productor) {
		// isTSMacTaskFull counts every stored task, not only running ones, so finished tasks that
		// are not removed keep blocking new fetches.
		try {
			if (!isTSMacTaskFull()) {
				getTSMacTasksFromSchdr();
			} else {
				LOGGER.error("Running task is full, do not get task any more.");
			}
		} catch (ServiceException e) {
			LOGGER.error("get tasks from SCHDR failed.e: {}", e);
		}
		// Runs even when fetching failed or was skipped, so tasks already stored can still start.
		execTasks(productor);
	}

	private void execTasks(ITaskContainerProductor productor) {
		// Selection also records each chosen task in executingTasks, before any container is
		// built.
		List<TSMacTask> tasks = getExecutableTasks();
		if (tasks.isEmpty()) {
			LOGGER.info("Executable task is empty");
			return;
		}

		for (TSMacTask task : tasks) {
			task.setTaskStatus(TSMacTaskStatus.TASK_READY);
			// The manager passes itself so the container can reach the queues, for example to
			// remove the task when it is done.
			TaskContainer executor = productor.product(this, task);
			rInvoker.add(executor);
		}
		// 并发执行任务
		ThreadPool.getInstance().execute(rInvoker);
	}

	/**
	 * get tasks
	 */
	private List<TSMacTask> getExecutableTasks() {
		synchronized (LOCK) {
			List<TSMacTask> tasks = new ArrayList<>(maxRunningTasksSupport);
			// Starts from the number already executing. With a limit of 50, 48 executing and 5 NEW
			// tasks stored, only 2 are chosen.
			int cnt = executingTasks.size();
			for (TSMacTask task : tsMacTasks.values()) {
				// 控制在线程池中任务的数量
				if (maxRunningTasksSupport <= cnt) {
					// Reaching the limit stops the scan; tasks left over wait for a later cycle.
					break;
				}

				// NEW and PENDING tasks pass this check; READY, RUNNING and TERMINATION tasks are
				// already handed out or finished.
				if (TSMacTaskStatus.TASK_RUNNING == task.getTaskStatus()
						|| TSMacTaskStatus.TASK_READY == task.getTaskStatus()
						|| TSMacTaskStatus.TASK_TERMINATION == task
								.getTaskStatus()) {
					continue;
				}

				tasks.add(task);
				// The key matches the one used in saveColTasks2TSMacTaskQueue, so
				// removeTaskFromQueue can clear both maps with one id.
				executingTasks.put(
						task.getColTask().getTaskId() + "_"
								+ task.getColUnitID(), task);
				cnt++;
			}
			return tasks;
		}
	}

	/**
	 * check pool is full
	 */
	private boolean isTSMacTaskFull() {
		return tsMacTasks.size() >= maxRunningTasksSupport;
	}

	/**
	 * 从采集调度获取任务
	 */
	private void getTSMacTasksFromSchdr() throws ServiceException {
		// A full collector fetches NE tasks, a controller collector converts scheduler sub-tasks,
		// and an API collector fetches nothing here, since its tasks are run directly by
		// CommQueryWithConfig.
		String colID = Collector.fullCollector.getColID();
		int colType = Collector.fullCollector.getColType();
		boolean isNe = false;
		if (CollectorType.FULL_COLLECTOR == colType) {
			isNe = true;
		}
		if (isNe) {
			saveColTasks2TSMacTaskQueue(AccShdrProxy.getNEInvColTasks(colID)
					.getNeTasks());
			return;
		} else if (colType == CollectorType.CNTLR_COLLECTOR) {
			saveColTasks2TSMacTaskQueue(getColTasks(colID));
			return;
		} else if (CollectorType.API_COLLECTOR == colType) {
			LOGGER.error("ColType[{}] is queryAdapter collection.", colType);
			return;
		}
		LOGGER.warn("ColType[{}] not support, check it pls.", colType);
		// Any other type throws; handleTasks catches and logs it and still runs execTasks.
		throw new ServiceException("ColType[" + colType + "] not support, check it pls.");
	}

	/**
	 * get col tasks from Schdr
	 */
	private List<ColTask> getColTasks(String colID) throws ServiceException {
		List<ColTask> colTasks = null;
		// A null reply gives an empty list, so nothing is queued.
		List<SubTaskObj> taskObjs = AccShdrProxy
				.getTasksFromColSchdr(colID);
		if (taskObjs != null) {
			colTasks = new ArrayList<ColTask>(taskObjs.size());
			for (SubTaskObj taskObj : taskObjs) {
				ColTask ctrlTask = new ColTask();
				// Each sub-task becomes one ColTask: its id is the sub-task id, its objects are
				// the south object ids, and each model from the parameter gets a ColInvRange with
				// all attributes.
				ctrlTask.setTaskId(taskObj.getSubtaskId());
				ctrlTask.setSubTaskObj(taskObj);
				List<String> objectIds = new ArrayList<String>(taskObj.getSouthObjects().size());
				for (SouthObject southObject : taskObj.getSouthObjects()) {
					objectIds.add(southObject.getObjectid());
				}
				ctrlTask.setInvObjects(objectIds);
				ColParamter colParamter = convertFrom(taskObj.getColParamter(), ColParamter.class);
				List<ColInvRange> colInvRanges = new ArrayList<ColInvRange>(colParamter.getModels().size());
				for (String model :colParamter.getModels()){
					ColInvRange colInvRange = new ColInvRange();
					colInvRange.setModelName(model);
					colInvRange.setAllAttrs(1);
					colInvRanges.add(colInvRange);
				}
				ctrlTask.setColModels(colInvRanges);
				colTasks.add(ctrlTask);
			}
		}
		return colTasks == null ? new ArrayList<ColTask>() : colTasks;
	}

	/**
	 * Makes one NEW task per pair of ColTask and unit id, typed FULL_COLLECTOR whatever the
	 * source. A key already present is overwritten, so a task the scheduler sends again replaces
	 * the stored one with a fresh NEW task.
	 */
	private synchronized void saveColTasks2TSMacTaskQueue(
			List<ColTask> colTasks) {
		for (ColTask colTask : colTasks) {
			for (String colUnitId : colTask.getInvObjects()) {
				TSMacTask task = new TSMacTask(CollectorType.FULL_COLLECTOR, TSMacTaskStatus.TASK_NEW,
						colTask, colUnitId);
				// task taskId_unitId
				tsMacTasks.put(colTask.getTaskId() + '_' + colUnitId, task);
			}
		}
	}

	/** remove task from task queue. */
	private void removeTSMacTaskQueue(String id) {
		tsMacTasks.remove(id);
	}

	/** remove task from running queue. */
	public void removeExecTaskQueue(String id) {
		executingTasks.remove(id);
	}

	/** remove task */
	public void removeTaskFromQueue(String id) {
		// Removes the id from both maps, so the task is no longer counted by isTSMacTaskFull or
		// against the executing limit.
		removeTSMacTaskQueue(id);
		removeExecTaskQueue(id);
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

}
