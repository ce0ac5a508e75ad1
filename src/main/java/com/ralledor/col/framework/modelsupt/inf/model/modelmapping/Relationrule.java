package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Relates rows of srctable to rows of dsttable (both in space) through joins of its sources.
 */
@Data
public class Relationrule {
    @XmlAttribute
    private String space;

    @XmlAttribute
    private String srctable;

    @XmlAttribute
    private String dsttable;

    private Sources sources;

    private FilterExprs filterExprs;
}
