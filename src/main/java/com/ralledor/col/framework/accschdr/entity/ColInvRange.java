package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A model to collect within a scheduler task.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColInvRange {
    private String modelName;

    /** 1: collect all attributes of the model */
    private int allAttrs;
}
