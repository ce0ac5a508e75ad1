/*
 * Builds the string-to-string parameter map for an inventory query through chained calls. Fields,
 * sort, paging and delete ids go straight into map, while the where condition, parameters and
 * joined criteria wait in their own collections until toMap folds them into map as JSON text, so
 * toMap belongs after every builder call.
 */
package com.ralledor.col.framework.run.ont.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InventoryCriteriaPME {

    protected final Map<String, String> map = new HashMap<>();
    protected final Map<String, Object> paramMap = new HashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<Map<String, String>> joins = new ArrayList<>();
    private final Map<String, Object> filter = new HashMap<>();


    /**
     * Returns the live map rather than a copy; filter is written only when at least one parameter
     * is set, so where alone adds nothing. With where("a=:x") and setParam("x", 1), filter becomes
     * a JSON object holding filterDsc and filterData, the latter itself the JSON string {"x":1}.
     */
    public Map<String, String> toMap() throws ServiceException {
        if (!joins.isEmpty()) {
            map.put("joinAttr", toJson(joins));
        }

        if (!paramMap.isEmpty()) {
            filter.put("filterData", toJson(paramMap));
            map.put("filter", toJson(filter));
        }

        return map;
    }

    /**
     * Stores the joined criteria's toMap result; all joins are serialized together as one JSON
     * array under joinAttr.
     */
    public InventoryCriteriaPME join(InventoryCriteriaPME joinCriteria) throws ServiceException {
        joins.add(joinCriteria.toMap());
        return this;
    }

    public InventoryCriteriaPME select(String... columns) throws ServiceException {

        // select("a", "b") stores "a,b"; a later call replaces the earlier list.
        map.put("fields", StringUtils.join(columns, ","));
        return this;
    }

    public InventoryCriteriaPME where(String condition) {
        filter.put("filterDsc", condition);
        return this;
    }

    public InventoryCriteriaPME setParam(String param, Object value) {
        paramMap.put(param, value);
        return this;
    }

    public InventoryCriteriaPME removeParam(String param) {
        paramMap.remove(param);
        return this;
    }

    public InventoryCriteriaPME sort(String... columns) throws ServiceException {
        // Written as a JSON array, so sort("name") stores ["name"].
        map.put("sort", toJson(Arrays.asList(columns)));
        return this;
    }

    public InventoryCriteriaPME pageNum(int pageNum) {
        map.put("pagenum", String.valueOf(pageNum));
        return this;
    }

    public InventoryCriteriaPME pageSize(int pageSize) {
        map.put("pagesize", String.valueOf(pageSize));
        return this;
    }

    /**
     * Jackson write failures are rethrown as ServiceException with a fixed message.
     */
    protected String toJson(Object obj) throws ServiceException {
        try {
            return mapper.writeValueAsString(obj);
        } catch (IOException e) {
            throw new ServiceException("Error occurred when write json.");
        }
    }

    public InventoryCriteriaPME delete(Collection<String> uuids) throws ServiceException {
        // Like select, the ids are comma-joined into one string.
        map.put("ids", StringUtils.join(uuids, ","));
        return this;
    }
}
