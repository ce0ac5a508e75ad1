package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The fields whose values, after the parent's ext id and a "$", make a row's ext id.
 */
@Data
public class ExtId {
    private List<FieldMapping> fieldMapping = new ArrayList<>();
}
