package com.ralledor.col.framework.accschdr.proxy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.entity.ColScope;
import com.ralledor.col.framework.accschdr.entity.CollectorScope;
import com.ralledor.col.framework.accschdr.entity.NeInvColTasksResult;
import com.ralledor.col.framework.accschdr.entity.SubTaskObj;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Client of the collection scheduler. Every call fails with ServiceException when the scheduler
 * cannot be reached or answers with anything but 200 and a readable body.
 */
public final class AccShdrProxy {
    private static final String COLLECTORS_URL = "/rest/colschdr/v1/collectors";

    private static final String TASKS_URL = "/rest/colschdr/v1/tasks";

    private static final int STATUS_OK = 200;

    private AccShdrProxy() {
    }

    /**
     * Registers a full collector with its scopes; returns the id the scheduler gives it.
     */
    public static String registNeCol(List<ColScope> scopes) throws ServiceException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", 0);
        body.put("scopes", scopes);
        return register(body);
    }

    /**
     * Registers a controller collector under its own id with its vendor and product list.
     */
    public static String regCollector2ColSchdr(String colId, CollectorScope scope) throws ServiceException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("colId", colId);
        body.put("type", 1);
        body.put("scope", scope);
        return register(body);
    }

    /**
     * Takes the NE tasks queued for the collector; never returns null or a null task list.
     */
    public static NeInvColTasksResult getNEInvColTasks(String colId) throws ServiceException {
        NeInvColTasksResult result = read(RestfulProxy.get(COLLECTORS_URL + "/" + colId + "/netasks",
                new RestfulParametes()), new TypeReference<NeInvColTasksResult>() {
                });
        if (result.getNeTasks() == null) {
            result.setNeTasks(new ArrayList<>());
        }
        return result;
    }

    /**
     * Takes the subtasks queued for a controller collector.
     */
    public static List<SubTaskObj> getTasksFromColSchdr(String colId) throws ServiceException {
        return read(RestfulProxy.get(COLLECTORS_URL + "/" + colId + "/subtasks", new RestfulParametes()),
                new TypeReference<List<SubTaskObj>>() {
                });
    }

    /**
     * Reports the progress of the task named by progress.getTaskId().
     */
    public static void reportProgress(ColProgress progress) throws ServiceException {
        RestfulParametes params = new RestfulParametes();
        params.setRawData(JsonUtil.toJson(progress));
        read(RestfulProxy.post(TASKS_URL + "/" + progress.getTaskId() + "/progress", params),
                new TypeReference<Map<String, Object>>() {
                });
    }

    private static String register(Map<String, Object> body) throws ServiceException {
        RestfulParametes params = new RestfulParametes();
        params.setRawData(JsonUtil.toJson(body));
        Object colId = read(RestfulProxy.post(COLLECTORS_URL, params),
                new TypeReference<Map<String, Object>>() {
                }).get("colId");
        if (colId == null) {
            throw new ServiceException("scheduler gave no collector id");
        }
        return colId.toString();
    }

    private static <T> T read(RestfulResponse rsp, TypeReference<T> type) throws ServiceException {
        if (rsp.getStatus() != STATUS_OK) {
            throw new ServiceException("scheduler answered " + rsp.getStatus() + ": " + rsp.getResponseContent());
        }
        T value = JsonUtil.fromJson(rsp.getResponseContent(), type);
        if (value == null) {
            throw new ServiceException("scheduler answer unreadable: " + rsp.getResponseContent());
        }
        return value;
    }
}
