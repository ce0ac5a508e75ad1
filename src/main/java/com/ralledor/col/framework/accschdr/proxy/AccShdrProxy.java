package com.ralledor.col.framework.accschdr.proxy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.entity.ColScope;
import com.ralledor.col.framework.accschdr.entity.CollectorScope;
import com.ralledor.col.framework.accschdr.entity.NeInvColTasksResult;
import com.ralledor.col.framework.accschdr.entity.SubTaskObj;
import com.ralledor.framework.base.resthelper.RESTClientKit;
import com.ralledor.framework.base.resthelper.RESTResponse;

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
        NeInvColTasksResult result = read(RESTClientKit.getFrom(COLLECTORS_URL + "/" + colId + "/netasks", null,
                new TypeReference<NeInvColTasksResult>() {
                }, false));
        if (result.getNeTasks() == null) {
            result.setNeTasks(new ArrayList<>());
        }
        return result;
    }

    /**
     * Takes the subtasks queued for a controller collector.
     */
    public static List<SubTaskObj> getTasksFromColSchdr(String colId) throws ServiceException {
        return read(RESTClientKit.getFrom(COLLECTORS_URL + "/" + colId + "/subtasks", null,
                new TypeReference<List<SubTaskObj>>() {
                }, false));
    }

    /**
     * Reports the progress of the task named by progress.getTaskId().
     */
    public static void reportProgress(ColProgress progress) throws ServiceException {
        read(RESTClientKit.postTo(TASKS_URL + "/" + progress.getTaskId() + "/progress", progress, null, Map.class,
                false));
    }

    private static String register(Map<String, Object> body) throws ServiceException {
        Object colId = read(RESTClientKit.postTo(COLLECTORS_URL, body, null, Map.class, false)).get("colId");
        if (colId == null) {
            throw new ServiceException("scheduler gave no collector id");
        }
        return colId.toString();
    }

    private static <T> T read(RESTResponse<T> rsp) throws ServiceException {
        if (rsp.isHasException() || rsp.getRspObject() == null) {
            throw new ServiceException("scheduler answer not usable: " + rsp.getException(), rsp.getException());
        }
        return rsp.getRspObject();
    }
}
