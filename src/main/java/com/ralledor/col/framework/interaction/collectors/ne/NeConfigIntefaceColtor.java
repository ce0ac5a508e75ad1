/*
 * Runs the SNMP dev-model collection and also gathers every node's rows into columns keyed by
 * property name: collect() starts an empty map, the collected() hook appends each read node's
 * values, and a failed run discards the map.
 */
package com.ralledor.col.framework.interaction.collectors.ne;

import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.DevNode;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the API dev models like NeColtor and also keeps the columns: property name -> values in
 * row order.
 */
public class NeConfigIntefaceColtor extends NeColtor {

    private Map<String, List<Object>> result;

    public NeConfigIntefaceColtor(DevNode devRoot, CommParam commPara, String coltaskPath,
        Mappingschema abilitySchema) {
        super(devRoot, commPara, coltaskPath, abilitySchema);
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public int collect() {
        // A fresh map for each run, so rows of an earlier run never mix in; collected() needs it
        // non-null.
        result = new LinkedHashMap<>();
        int err = super.collect();
        if (err != 0) {
            result = null;
        }
        return err;
    }

    @Override
    protected void collected(DevNode node, List<String> props, List<Map<String, String>> rows) {
        for (String prop : props) {
            // A property name used by several nodes shares one column, with their values appended
            // in collection order.
            List<Object> column = result.computeIfAbsent(prop, k -> new ArrayList<>());
            rows.forEach(row -> column.add(row.get(prop)));
        }
    }

    /**
     * Null before collect and when it failed.
     */
    public Map<String, List<Object>> getResult() {
        return result;
    }
}
