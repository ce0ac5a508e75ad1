package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * A source table of a rule, in space devModel or invModel.
 */
@Data
public class Source {
    @XmlAttribute
    private String space;

    @XmlAttribute
    private String table;
}
