package com.ralledor.framework.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Response body of the inventory services: the payload is in "data".
 *
 * @param <T> payload type
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvResp<T> {
    private T data;
}
