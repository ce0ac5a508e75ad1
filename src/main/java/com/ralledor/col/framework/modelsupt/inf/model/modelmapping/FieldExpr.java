package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * A field of a table in a space (devModel or invModel).
 */
@Data
public class FieldExpr {
    @XmlAttribute
    private String space;

    @XmlAttribute
    private String table;

    @XmlAttribute
    private String field;
}
