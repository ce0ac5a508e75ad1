/*
 * Runs an API-type collection for one network element and keeps the collector's per-model result
 * map for callers. The constructor picks the API collector type and the API ability schema.
 * doCollect narrows the inherited device tree to the requested models and hands it, with the
 * communication parameters and any params, to NeConfigIntefaceColtor. It then stores that
 * collector's result. setParams must come before doCollect for params to reach the collector, and
 * getResult stays null until doCollect has run.
 */
package com.ralledor.col.framework.run.coltasks.ne;

import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.interaction.collectors.ne.NeConfigIntefaceColtor;
import com.ralledor.col.framework.interaction.inf.DevNode;
import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.run.collector.CollectorType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NeInterfaceConfigTask extends NeTask{

    private Map<String, List<Object>> result;
    private Map<String, Object> params;

    public NeInterfaceConfigTask(String taskId, String invObjectId,List<ColInvRange> colModels) {
        super(CollectorType.API_COLLECTOR, taskId, invObjectId, colModels,
                CollectAbility.ApiCollectAbility.getMappingschema());
    }

    @Override
    protected int doCollect() {
        List<DevNode> devNodeList = new ArrayList<>(colModels.size());
        // A child is kept once for each range whose model name equals its name. Two ranges for the
        // same model therefore add the same node twice, and children that match no range are
        // dropped.
        for (DevNode devModelItem : devRoot.getChildren()) {
            for (ColInvRange colMode : colModels) {
                if (colMode.getModelName().equals(devModelItem.getName())) {
                    devNodeList.add(devModelItem);
                }
            }
        }
        // Replacing devRoot's children means the tree seen by the base class afterwards holds only
        // the requested models.
        devRoot.setChildren(devNodeList);
        NeConfigIntefaceColtor neConfigIntfcoltor = new NeConfigIntefaceColtor(devRoot, commPara, coltaskPath, abilitySchema);
        neConfigIntfcoltor.setParams(params);
        int resultCode = neConfigIntfcoltor.collect();
        result = neConfigIntfcoltor.getResult();
        return resultCode;
    }

    public Map<String, List<Object>> getResult() {
        return result;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

}
