package com.ralledor.col.framework.run.util.prepare;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralledor.col.framework.run.util.mss.MSSProxy;
import com.ralledor.col.framework.run.util.validate.JsonField;
import com.ralledor.framework.qtask.QTaskRsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InvOperUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvOperUtil.class);

    // 查询静态资源实例信息的时间参数，单位为毫秒
    private static final long[] SLEEP_TIME = {500, 1000, 3000, 5000};

    // 单位时间内查询的次数控制
    private static final int[] SLEEP_LIMIT = {6, 7, 20, 120};

    private static final ObjectMapper mapper = new ObjectMapper();

    private InvOperUtil() {
    }

    /**
     * 导出实例信息数据
     *
     * @param resType 资源小类
     * @param filterStr 资源过滤条件
     * @return 导出的资源实例信息
     */
    public static List<String> exportResData(String resType, String filterStr) {
        // A null return, not an empty list, means the task could not be created, failed, or its
        // result could not be fetched.
        String taskID = MSSProxy.createResExpTask(resType, filterStr);

        if ((taskID == null) || (taskID.isEmpty())) {
            LOGGER.error("resType {} createResExpTask failed", resType);
            return null;
        }

        return qryTaskResultWithData(taskID, resType);
    }

    /**
     * 导入实例信息数据
     *
     * @param resType 资源小类
     * @param dataPath 导入的资源实例信息路径
     * @param importMode 导入模式
     * @return true 成功
     */
    public static boolean importResData(String resType, String dataPath, int importMode) {
        String taskID = MSSProxy.createResImpTask(resType, dataPath, importMode);

        if ((taskID == null) || (taskID.isEmpty())) {
            LOGGER.error("resType {} importResData failed", resType);
            return false;
        }

        return qryTaskResult(taskID, resType);
    }

    /**
     * 删除实例信息数据
     *
     * @param resType 资源小类
     * @param dataPath 删除的资源uuid列表
     * @return true 成功
     */
    public static boolean deleteResData(String resType, String dataPath) {
        // Returns the proxy's answer directly, with no task polling, unlike deleteRelData.
        return MSSProxy.createResRmvTask(resType, dataPath);
    }

    /**
     * 导出关系信息数据
     *
     * @param resType 资源小类
     * @param srcUUIDs 导出关系的资源原端UUID列表
     * @param dstTypes 导出关系的小类资源目端类型列表
     * @return 导出的关系信息
     */
    public static List<String> exportRelData(String resType, List<String> srcUUIDs, List<String> dstTypes) {
        String taskID = MSSProxy.createRelExpTask(resType, srcUUIDs, dstTypes);

        if ((taskID == null) || (taskID.isEmpty())) {
            LOGGER.error("resType {} exportRelData failed", resType);
            return null;
        }

        return qryTaskResultWithData(taskID, resType);
    }

    /**
     * 导入关系信息数据
     *
     * @param resType 资源小类
     * @param dataPath 导入关系的资源信息路径
     * @param importMode 导入模式
     * @return true 成功
     */
    public static boolean importRelData(String resType, String dataPath, int importMode) {
        String taskID = MSSProxy.createRelImpTask(resType, dataPath, importMode);

        if ((taskID == null) || (taskID.isEmpty())) {
            LOGGER.error("resType {} importRelData failed", resType);
            return false;
        }

        return qryTaskResult(taskID, resType);
    }

    /**
     * 删除关系信息数据
     *
     * @param resType 资源小类
     * @param dataPath 删除的关系资源uuid列表
     * @return true 成功
     */
    public static boolean deleteRelData(String resType, String dataPath) {
        String taskID = MSSProxy.createRelRmvTask(resType, dataPath);

        if ((taskID == null) || (taskID.isEmpty())) {
            LOGGER.error("resType {} deleteRelData failed", resType);
            return false;
        }

        return qryTaskResult(taskID, resType);
    }

    /**
     * On FINISHED, returns a one-entry list holding the task's "result" field. A FAILED task gives
     * null.
     */
    private static List<String> qryTaskResultWithData(String taskID, String resType) {
        try {
            // SLEEP_TIME and SLEEP_LIMIT are paired by index and must have the same length. Each
            // do-while runs SLEEP_LIMIT[idx] times, and always at least once. That gives 6×0.5s +
            // 7×1s + 20×3s + 120×5s = 670s over 153 queries before the timeout.
            for (int idx = 0; idx < SLEEP_TIME.length; idx++) {
                long slptime = SLEEP_TIME[idx];
                int slplimit = SLEEP_LIMIT[idx];

                do {
                    trySleep(slptime);

                    QTaskRsp<List<String>> rsp = MSSProxy.queryTaskResult(taskID);

                    // Unlike qryTaskResult, a null response or empty data ends polling at once
                    // with null instead of retrying.
                    if ((rsp == null) || (rsp.getData().isEmpty())) {
                        return null;
                    }

                    List<String> list = rsp.getData();
                    if (list.isEmpty() == false) {
                        // Only the first entry of the response is parsed.
                        JsonNode obj = mapper.readTree(list.get(0).toString());

                        if ("FINISHED".equals(JsonField.getJsonField(obj, "status"))) {
                            List<String> resList = new ArrayList<>();
                            resList.add(JsonField.getJsonField(obj, "result"));
                            return resList;
                        }
                        if ("FAILED".equals(JsonField.getJsonField(obj, "status"))) {
                            return null;
                        }
                    }
                } while (--slplimit > 0);
            }
        } catch (IOException e) {
            // A parse error stops polling and falls through to the timeout log, so the caller
            // still gets null.
            LOGGER.error("resType {} qryTaskResultWithData failed:{}", resType, e);
        }
        LOGGER.error("resType {} qryTaskResultWithData timeout", resType);
        return null;
    }

    /**
     * Returns true once the task reports FINISHED. Returns false once it reports FAILED, and on
     * timeout or a parse error.
     */
    private static boolean qryTaskResult(String taskID, String resType) {
        try {
            for (int idx = 0; idx < SLEEP_TIME.length; idx++) {
                long slptime = SLEEP_TIME[idx];
                int slplimit = SLEEP_LIMIT[idx];

                do {
                    trySleep(slptime);

                    QTaskRsp<List<String>> rsp = MSSProxy.queryTaskResult(taskID);

                    if (rsp == null) {
                        // continue jumps to the loop condition, so a null response still uses up
                        // one attempt.
                        continue;
                    }
                    List<String> list = rsp.getData();
                    if (list.isEmpty() == false) {
                        JsonNode obj = mapper.readTree(list.get(0).toString());

                        // A missing status field comes back as "", so equals is never called on
                        // null here.
                        if (JsonField.getJsonField(obj, "status").equals("FINISHED")) {
                            return true;
                        }
                        if (JsonField.getJsonField(obj, "status").equals("FAILED")) {
                            return false;
                        }
                    }
                } while (--slplimit > 0);
            }
        } catch (IOException e) {
            LOGGER.error("resType {} qryTaskResultWithData failed:{}", resType, e);
        }
        LOGGER.error("resType {} queryTaskResult timeout", resType);
        return false;
    }

    /**
     * An interrupt is logged and the thread's interrupt flag is set again.
     */
    private static void trySleep(long sleepTime) {
        try {
            TimeUnit.MILLISECONDS.sleep(sleepTime);
        } catch (InterruptedException e) {
            LOGGER.error("trySleep interrupted exception {}", e);
            Thread.currentThread().interrupt();
        }
    }
}
