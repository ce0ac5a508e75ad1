package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * A resource (vendor label and resource type) in a collection scope.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource {
    private String label;

    private String restype;
}
