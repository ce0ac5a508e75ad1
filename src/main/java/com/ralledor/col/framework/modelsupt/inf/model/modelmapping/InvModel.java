package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * An inventory model a schema supports.
 */
@Data
public class InvModel {
    @XmlAttribute
    private String modelName;
}
