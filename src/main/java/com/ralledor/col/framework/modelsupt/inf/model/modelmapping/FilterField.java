package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * A filter on one field of a source table: type is in, not-in, like, not-like, not-empty or replaceIfNull.
 */
@Data
public class FilterField {
    @XmlAttribute
    private String field;

    @XmlAttribute
    private String type;

    @XmlAttribute
    private String value;
}
