package com.ralledor.col.framework.modelsupt.inf.model.msgadapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;

/**
 * A configured message; its text may carry ${param} placeholders filled by the collector.
 */
@Data
public class Msg {
    @XmlAttribute
    private String name;

    @XmlValue
    private String value;
}
