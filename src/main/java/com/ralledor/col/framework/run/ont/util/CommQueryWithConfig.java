/*
 * Runs a single synchronous query for one managed element and one model, outside the scheduler's
 * task queue. commonQueryWithConfig builds a one-model ColTask, wraps it in an API_COLLECTOR
 * TSMacTask carrying the caller's params, and runs an ApiTSMacTaskExecutor directly in the calling
 * thread. It stores that run's ErrInfoReturn in a thread-local before returning the result map.
 * getErrInfo then reads the stored errors for a model name, so a query must come first on the same
 * thread.
 */
package com.ralledor.col.framework.run.ont.util;

import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.accschdr.entity.ColTask;
import com.ralledor.col.framework.accschdr.entity.ErrInfo;
import com.ralledor.col.framework.accschdr.entity.ErrInfoReturn;
import com.ralledor.col.framework.run.collector.CollectorType;
import com.ralledor.col.framework.run.tsmac.tasks.ApiTSMacTaskExecutor;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTask;
import com.ralledor.col.framework.run.tsmac.tasks.TSMacTaskStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CommQueryWithConfig {
	private CommQueryWithConfig(){}
	/**
	 * Set by the calling thread's most recent commonQueryWithConfig call. getErrInfo reads it on
	 * the same thread, so it must run after a query there.
	 */
	private static final ThreadLocal<ErrInfoReturn> errInfoReturn = new ThreadLocal<>();
	
	/**
	 * start commonQuery Task
	 */
    public static Map<String, List<Object>> commonQueryWithConfig(String meid,
            String model, Map<String, Object> params) {
        // The task id is a fixed literal, so every query shares it; the ColTask is never put into
        // TSMacTaskMgrt's maps, whose keys are built from this id.
        ColTask ctask = new ColTask();
        ctask.setTaskId("commonQueryDefaultTaskId");
        List<String> objList = new ArrayList<>();
        objList.add(meid);
        ctask.setInvObjects(objList);
        List<ColInvRange> colModels = new ArrayList<>();
        ColInvRange colModel = new ColInvRange();
        colModel.setModelName(model);
        colModel.setAllAttrs(1);
        colModels.add(colModel);
        ctask.setColModels(colModels);
        TSMacTask tsTask = new TSMacTask(
                CollectorType.API_COLLECTOR, TSMacTaskStatus.TASK_NEW, ctask, meid);
        tsTask.setParams(params);
        ApiTSMacTaskExecutor taskExecutor = new ApiTSMacTaskExecutor(tsTask);
        taskExecutor.doTask();
        // Stored before returning, so a getErrInfo call made later on this thread sees this run's
        // errors and not another thread's.
        errInfoReturn.set(taskExecutor.getErrInfo());
        return taskExecutor.getResult();
    }
    
    /**
     * get errInfo of commonQuery task
     * @param modelName  the modelName will be queried
     * @return the errCode of modelName 
     */
	public static String getErrInfo(String modelName){
		// Without an earlier query on this thread, get() returns null and this dereference fails.
		List<ErrInfo> errInfoList = errInfoReturn.get().getErrInfos();
		String errCode = String.valueOf(ErrCodeBean.QUERY_OK);
		// Matches names ignoring case, and a later match overwrites an earlier one. For example,
		// entries for "Port" with code A and then "PORT" with code B give B; with no match the
		// result is "0".
		for (ErrInfo errInfo : errInfoList) {
			if (errInfo.getObjName().equalsIgnoreCase(modelName)) {
				errCode = errInfo.getErrCode();
			}
		}
		return errCode;
	}
}
