package com.ralledor.framework.base.resthelper;

import lombok.Getter;
import lombok.Setter;

/**
 * Result of a RESTClientKit call: the bound body, or the exception that occurred.
 *
 * @param <T> body type
 */
@Getter
@Setter
public class RESTResponse<T> {
    private T rspObject;

    private boolean hasException;

    private Exception exception;
}
