package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Result of one collected object with the error codes of its models.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrInfoReturn {
    private String objName;

    private String result;

    private List<ErrInfo> errInfos;
}
