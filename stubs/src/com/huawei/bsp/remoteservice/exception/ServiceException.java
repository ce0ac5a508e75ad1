// Stand-in for the outside platform SDK: checked error of a remote service call.
package com.huawei.bsp.remoteservice.exception;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
