package com.ralledor.col.framework.interaction.inf;

import com.ralledor.col.framework.modelsupt.inf.model.ProtocolType;
import com.ralledor.col.framework.modelsupt.inf.model.devmodel.Property;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.ModelMsg;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of the device model tree that a collector fills: its properties, the messages to collect
 * it with, the protocol, the collected data file and an error code.
 */
@Getter
@Setter
public class DevNode {
    private String name;

    private String dataType;

    private boolean support;

    private List<ModelMsg> modelMsgs = new ArrayList<>();

    private List<Property> property = new ArrayList<>();

    private ProtocolType protocolType;

    private List<DevNode> children = new ArrayList<>();

    /** collected data file of this node */
    private String filePath;

    private int errorCode;

    public void addModelMsg(ModelMsg modelMsg) {
        modelMsgs.add(modelMsg);
    }

    public void addProperty(Property prop) {
        property.add(prop);
    }

    public void addChild(DevNode child) {
        children.add(child);
    }

    @Override
    public String toString() {
        return "DevNode{name=" + name + ", dataType=" + dataType + ", support=" + support + ", protocolType="
            + protocolType + ", properties=" + size(property) + ", modelMsgs=" + size(modelMsgs) + ", filePath="
            + filePath + ", errorCode=" + errorCode + ", children=" + children + "}";
    }

    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
