package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The source tables of a rule.
 */
@Data
public class Sources {
    private List<Source> source = new ArrayList<>();
}
