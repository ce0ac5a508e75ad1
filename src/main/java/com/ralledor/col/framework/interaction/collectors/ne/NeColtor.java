package com.ralledor.col.framework.interaction.collectors.ne;

import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.DevNode;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;

/**
 * Collects the device model tree of a network element (skeleton; filled by a later issue).
 */
public class NeColtor {
    public NeColtor(DevNode devRoot, CommParam commParam, String path, Mappingschema schema) {
    }

    public int collect() {
        return 0;
    }
}
