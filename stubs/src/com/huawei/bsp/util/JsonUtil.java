// Stand-in for the outside platform SDK: JSON to Java binding (null on invalid JSON).
package com.huawei.bsp.util;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static <T> T parseJsonToJava(String json, Class<T> type) {
        return com.utraffic.cbb.common.util.JsonUtil.fromJson(json, type);
    }
}
