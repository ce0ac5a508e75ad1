package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Error code of one collected model.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrInfo {
    private String objName;

    private String errCode;
}
