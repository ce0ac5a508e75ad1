package com.ralledor.col.framework.modelsupt.inf.model.msgadapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Messages configured for a device model and one protocol.
 */
@Data
public class ModelMsg {
    @XmlAttribute
    private String protocol;

    private List<Msg> msg = new ArrayList<>();
}
