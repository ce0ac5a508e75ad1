package com.ralledor.col.framework.modelsupt.inf.model.devmodel;

import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.ModelMsg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;

/**
 * A node of the device model tree: a scalar group or a table of the device, with its columns
 * (basic, then extension properties) and child nodes. dataType is "scalar" or "table".
 */
@Data
public class DevModel {
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String dataType;

    private Properties basic;

    private Properties extension;

    @XmlElementWrapper(name = "modelMsgs")
    @XmlElement(name = "modelMsg")
    private List<ModelMsg> modelMsgs = new ArrayList<>();

    @XmlElementWrapper(name = "children")
    @XmlElement(name = "devModel")
    private List<DevModel> children = new ArrayList<>();

    /** the basic or the extension properties */
    @Data
    public static class Properties {
        private List<Property> property = new ArrayList<>();
    }
}
