package com.ralledor.col.framework.modelsupt.schema.model;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * A device type a schema applies to: vendor, product name and version ("COMMON" for any).
 */
@Data
public class Target {
    @XmlAttribute
    private String vender;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String version;
}
