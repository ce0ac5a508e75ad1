package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * A collection task handed out by the scheduler.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColTask {
    private String taskId;

    /** ids of the objects to collect */
    private List<String> invObjects;

    private List<ColInvRange> colModels;

    private SubTaskObj subTaskObj;
}
