package com.ralledor.col.framework.interaction.collectors.ne;

import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.DevNode;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;

import java.util.List;
import java.util.Map;

/**
 * Queries configuration of a network element through its API models (skeleton; filled by a later
 * issue).
 */
public class NeConfigIntefaceColtor {
    public NeConfigIntefaceColtor(DevNode devRoot, CommParam commParam, String path, Mappingschema schema) {
    }

    public void setParams(Map<String, Object> params) {
    }

    public int collect() {
        return 0;
    }

    public Map<String, List<Object>> getResult() {
        return null;
    }
}
