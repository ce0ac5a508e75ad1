package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import lombok.Data;

/**
 * Row filters and joins applied to the sources of a rule.
 */
@Data
public class FilterExprs {
    private SourceConditions sourceConditions;

    private JoinConditions joinConditions;
}
