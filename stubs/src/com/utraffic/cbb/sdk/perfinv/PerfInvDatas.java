// Stand-in for the outside platform SDK: inventory query result, objects keyed by id in response order.
package com.utraffic.cbb.sdk.perfinv;

import java.util.LinkedHashMap;
import java.util.Map;

public class PerfInvDatas {

    private final Map<String, Map<String, Object>> datas = new LinkedHashMap<>();

    public Map<String, Map<String, Object>> getDatas() {
        return datas;
    }
}
