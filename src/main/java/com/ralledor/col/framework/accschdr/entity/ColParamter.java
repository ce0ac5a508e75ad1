package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Collection parameter of a scheduler subtask: the models to collect.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColParamter {
    private List<String> models = new ArrayList<>();
}
