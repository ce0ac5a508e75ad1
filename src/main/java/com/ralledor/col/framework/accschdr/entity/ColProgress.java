package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Progress of a collection task, as reported to the scheduler.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColProgress {
    /** the scheduler task this progress belongs to */
    private String taskId;

    private int progress;

    private List<ErrInfoReturn> colResult = new ArrayList<>();
}
