package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * A subtask as handed out by the collection scheduler.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubTaskObj {
    private String subtaskId;

    private List<SouthObject> southObjects;

    /** JSON object converted to ColParamter by the receiver */
    private Object colParamter;
}
