package com.ralledor.col.framework.run.ont.model;

import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.util.HashMap;
import java.util.Map;

/**
 * Join clause. Its keys sit at the top level of its own map, and it ignores the parent's nested
 * filter and join list.
 */
public class InventoryJoinCriteriaPME extends InventoryCriteriaPME {

    public InventoryJoinCriteriaPME(String refRes, String refKey, String attr) {
        map.put("attr", attr);
        map.put("refRes", refRes);
        map.put("refKey", refKey);
    }

    /**
     * EXAMPLE:     .selectJoin(new String[]{"language", "productTable.language"},new String[]{"description", "productTable.description"},new String[]{"uuid"})
     *
     * @param refAttrs in each array the first element is the __show field__ of res, the second is the __alias__ and real field of refRes; arrays with fewer than two elements are skipped
     * @return this
     * @throws ServiceException if the aliases cannot be written as JSON
     */
    public InventoryJoinCriteriaPME selectJoin(String[]... refAttrs) throws ServiceException {
        // Maps each show field to its refRes alias. If the same first element repeats, the later
        // pair wins.
        Map<Object, Object> aliasMap = new HashMap<>();
        for (String[] refAttr : refAttrs) {
            if (refAttr.length > 1)
                aliasMap.put(refAttr[0], refAttr[1]);
        }
        map.put("refAttr", toJson(aliasMap));
        return this;
    }

    @Override
    public InventoryJoinCriteriaPME where(String condition) {
        // Goes straight into the top-level map, unlike the parent, which nests it under "filter".
        map.put("filterDsc", condition);
        return this;
    }

    @Override
    public Map<String, String> toMap() throws ServiceException {
        // filterData is added whenever a condition exists, even with no params, in which case it
        // is "{}".
        if (map.containsKey("filterDsc")) map.put("filterData", toJson(paramMap));
        return map;
    }
}
