// Stand-in for the outside platform SDK: shared Jackson mapper tolerant of unknown properties.
package com.huawei.bsp.roa.json.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class ObjectMapperUtil {

    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ObjectMapperUtil() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
