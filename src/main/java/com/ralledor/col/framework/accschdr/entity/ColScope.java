package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Collection scope registered with the scheduler: resources and the models collected for them.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ColScope {
    private List<Resource> resources;

    private List<String> models;
}
