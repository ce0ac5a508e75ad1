// Stand-in for the outside platform SDK: shared Jackson mapper tolerant of unknown properties (the one JsonUtil uses).
package com.huawei.bsp.roa.json.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.utraffic.cbb.common.util.JsonUtil;

public final class ObjectMapperUtil {

    private ObjectMapperUtil() {
    }

    public static ObjectMapper getMapper() {
        return JsonUtil.getMapper();
    }
}
