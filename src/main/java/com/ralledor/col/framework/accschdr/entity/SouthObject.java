package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * An object a scheduler subtask collects.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SouthObject {
    private String objectid;
}
