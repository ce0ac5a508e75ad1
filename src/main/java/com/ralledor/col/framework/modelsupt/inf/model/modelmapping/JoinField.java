package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Fields joined by type equals, less or greater.
 */
@Data
public class JoinField {
    @XmlAttribute
    private String type;

    @XmlAttribute
    private String leftField;

    @XmlAttribute
    private String rightField;
}
