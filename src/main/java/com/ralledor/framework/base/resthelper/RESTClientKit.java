package com.ralledor.framework.base.resthelper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;

import java.util.Map;

/**
 * REST calls with JSON bodies bound to types (skeleton; filled by a later issue).
 */
public final class RESTClientKit {
    private RESTClientKit() {
    }

    public static <T> RESTResponse<T> getFrom(String url, Map<String, String> params, TypeReference<T> type,
        boolean isLog) throws ServiceException {
        return null;
    }

    public static RestfulParametes initParam(Map<String, String> params, Map<String, String> headers)
        throws ServiceException {
        return null;
    }

    public static <T> RESTResponse<T> putTo(String url, Map<String, Object> body, Map<String, String> params,
        Class<T> type, boolean isLog) throws ServiceException {
        return null;
    }

    public static <T> RESTResponse<T> postTo(String url, Map<String, Object> body, Map<String, String> params,
        Class<T> type, boolean isLog) throws ServiceException {
        return null;
    }
}
