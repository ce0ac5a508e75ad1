package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * The scheduler's answer to a query for the NE inventory collection tasks of a collector.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class NeInvColTasksResult {
    private List<ColTask> neTasks;
}
