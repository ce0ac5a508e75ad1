/*
 * Holds the ordered join conditions carried by the filterExprs of a rule.
 */
package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Join conditions, run in order.
 */
@Data
public class JoinConditions {
    private List<JoinCondition> joinCondition = new ArrayList<>();
}
