package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Fills dstfield of the destination table; exprtype "field-expr" copies the field of fieldExpr.
 */
@Data
public class FieldMapping {
    @XmlAttribute
    private String exprtype;

    @XmlAttribute
    private String dstfield;

    private FieldExpr fieldExpr;
}
