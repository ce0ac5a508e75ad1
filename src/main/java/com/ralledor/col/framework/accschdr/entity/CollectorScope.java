package com.ralledor.col.framework.accschdr.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * Vendor and products a collector registers for.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectorScope {
    private String vendor;

    private List<String> productList;
}
