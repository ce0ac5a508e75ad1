/*
 * Binds the sourceConditions element, which holds one sourceCondition per filtered source table.
 */
package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Filters of source tables.
 */
@Data
public class SourceConditions {
    private List<SourceCondition> sourceCondition = new ArrayList<>();
}
