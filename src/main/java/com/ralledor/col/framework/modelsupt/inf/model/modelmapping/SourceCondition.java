/*
 * Binds one sourceCondition element: space and table name a source table, and the filterField
 * children are the filters applied to that table.
 */
package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Filters the rows of one source table.
 */
@Data
public class SourceCondition {
    @XmlAttribute
    private String space;

    @XmlAttribute
    private String table;

    private List<FilterField> filterField = new ArrayList<>();
}
