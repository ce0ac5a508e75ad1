package com.ralledor.col.framework.run.util.validate;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * JSON报文字段解析
 *
 */
public class JsonField {
    private JsonField() {
    }

    /**
     * 从JSON报文中获取指定字段的值
     *
     * @param data JSON解析Node
     * @param fieldName 字段名称
     * @return 字段对应的值
     */
    public static String getJsonField(JsonNode data, String fieldName) {
        JsonNode fieldNode = data.get(fieldName);
        // A missing field yields "" rather than null, so callers can compare the result directly.
        if (fieldNode == null) {
            return "";
        }
        return fieldNode.asText();
    }
}
