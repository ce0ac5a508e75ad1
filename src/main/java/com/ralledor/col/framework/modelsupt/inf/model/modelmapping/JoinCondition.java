package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Joins the rows of a left and a right table on all its join fields.
 */
@Data
public class JoinCondition {
    @XmlAttribute
    private String leftSpace;

    @XmlAttribute
    private String leftTable;

    @XmlAttribute
    private String rightSpace;

    @XmlAttribute
    private String rightTable;

    private List<JoinField> joinField = new ArrayList<>();
}
