package com.ralledor.col.framework.modelsupt.inf.model.devmodel;

import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.MessageAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * One column of a device model, with the message adapters that say how to read it.
 */
@Data
public class Property {
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String scale;

    @XmlAttribute
    private String length;

    private List<MessageAdapter> messageAdapter = new ArrayList<>();
}
