// Stand-in for the outside platform SDK: inventory object query through RestfulProxy.
package com.utraffic.cbb.sdk.perfinv;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class PerfInvService {

    private PerfInvService() {
    }

    /**
     * GET /rest/pmeresmgmt/v1/resources/{type}/objects with filter (all keys ANDed as k=':k'),
     * pagenum (pageNo is 1-based, sent 0-based) and pagesize. The last three arguments are unused.
     */
    public static PerfInvDatas queryInventory(String type, int pageSize, int pageNo, Map<String, Object> filter,
            Object unused1, Object unused2, Object unused3) throws ServiceException {
        RestfulParametes params = new RestfulParametes();
        if (filter != null && !filter.isEmpty()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("filterDsc", filter.keySet().stream().map(k -> k + "=':" + k + "'")
                    .collect(Collectors.joining(" and ")));
            f.put("filterData", JsonUtil.toJson(filter));
            params.put("filter", JsonUtil.toJson(f));
        }
        params.put("pagenum", String.valueOf(Math.max(pageNo - 1, 0)));
        params.put("pagesize", String.valueOf(pageSize));
        String path = "/rest/pmeresmgmt/v1/resources/" + type + "/objects";
        RestfulResponse rsp = RestfulProxy.get(path, params);
        if (rsp.getStatus() / 100 != 2) {
            throw new ServiceException("queryInventory " + type + " failed with status " + rsp.getStatus());
        }
        Map<String, Object> body = JsonUtil.fromJson(rsp.getResponseContent(), new TypeReference<Map<String, Object>>() {
        });
        if (body == null) {
            throw new ServiceException("queryInventory " + type + " returned invalid JSON");
        }
        PerfInvDatas result = new PerfInvDatas();
        Object objects = body.get("objects");
        if (objects instanceof List) {
            for (Object o : (List<?>) objects) {
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> obj = (Map<String, Object>) o;
                    result.getDatas().put(String.valueOf(obj.get("id")), obj);
                }
            }
        }
        return result;
    }
}
