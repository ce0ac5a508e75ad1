package com.ralledor.framework.qtask;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Result of a queued (asynchronous) task, such as an export job.
 *
 * @param <T> payload type
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QTaskRsp<T> {
    private T data;
}
