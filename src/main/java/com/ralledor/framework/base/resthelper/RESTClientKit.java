/*
 * Wraps RestfulProxy GET, PUT and POST calls so that each returns a RESTResponse bound to a
 * Jackson type. All three build request parameters through initParam; putTo and postTo also add a
 * JSON body and content type in withBody. Each passes the raw reply to toResponse. toResponse can
 * log the status, turns any non-200 status into a stored exception that carries the reply text,
 * and otherwise binds the body. Bind failures are stored as well, not thrown. One shared mapper
 * serves every call.
 */
package com.ralledor.framework.base.resthelper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.utraffic.cbb.common.resthelper.RestfulProxy;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST calls with JSON bodies bound to types. A reply other than 200, or one that does not bind,
 * comes back as a response with hasException set; an unreachable server throws ServiceException.
 */
public final class RESTClientKit {
    private static final Logger LOGGER = LoggerFactory.getLogger(RESTClientKit.class);

    /**
     * Unknown reply fields are ignored when binding, and null fields are left out of request
     * bodies, e.g. {a:1, b:null} is sent as {"a":1}.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private static final int STATUS_OK = 200;

    private RESTClientKit() {
    }

    public static <T> RESTResponse<T> getFrom(String url, Map<String, String> params, TypeReference<T> type,
        boolean isLog) throws ServiceException {
        // GET passes null headers, so no content type is set on the request.
        RestfulResponse rsp = RestfulProxy.get(url, initParam(params, null));
        // A TypeReference keeps generic arguments, so a List<Foo> binds its elements as Foo, not
        // as maps.
        return toResponse("GET", url, rsp, MAPPER.getTypeFactory().constructType(type), isLog);
    }

    public static RestfulParametes initParam(Map<String, String> params, Map<String, String> headers)
        throws ServiceException {
        RestfulParametes restParams = new RestfulParametes();
        // Either map may be null; a null map adds nothing.
        if (params != null) {
            params.forEach(restParams::put);
        }
        if (headers != null) {
            headers.forEach(restParams::putHttpContextHeader);
        }
        return restParams;
    }

    public static <T> RESTResponse<T> putTo(String url, Map<String, Object> body, Map<String, String> params,
        Class<T> type, boolean isLog) throws ServiceException {
        RestfulResponse rsp = RestfulProxy.put(url, withBody(params, body));
        return toResponse("PUT", url, rsp, MAPPER.constructType(type), isLog);
    }

    public static <T> RESTResponse<T> postTo(String url, Object body, Map<String, String> params, Class<T> type,
        boolean isLog) throws ServiceException {
        RestfulResponse rsp = RestfulProxy.post(url, withBody(params, body));
        return toResponse("POST", url, rsp, MAPPER.constructType(type), isLog);
    }

    private static RestfulParametes withBody(Map<String, String> params, Object body) throws ServiceException {
        // Every call with a body declares JSON with UTF-8; initParam only reads this header map.
        RestfulParametes restParams = initParam(params, Map.of("Content-Type", "application/json;charset=UTF-8"));
        try {
            // A null body is written as the JSON text null.
            restParams.setRawData(MAPPER.writeValueAsString(body));
        } catch (JsonProcessingException e) {
            throw new ServiceException("cannot write request body as JSON", e);
        }
        return restParams;
    }

    private static <T> RESTResponse<T> toResponse(String method, String url, RestfulResponse rsp, JavaType type,
        boolean isLog) {
        if (isLog) {
            LOGGER.info("{} {} status {}", method, url, rsp.getStatus());
        }
        RESTResponse<T> out = new RESTResponse<>();
        // Any status other than 200 is a failure, including 201 or 204; the reply text goes into
        // the exception message and is not bound.
        if (rsp.getStatus() != STATUS_OK) {
            out.setHasException(true);
            out.setException(new ServiceException(method + " " + url + " status " + rsp.getStatus() + ": "
                + rsp.getResponseContent()));
            return out;
        }
        try {
            out.setRspObject(MAPPER.readValue(rsp.getResponseContent(), type));
        } catch (JsonProcessingException e) {
            // A bind error is stored, not thrown, so rspObject stays null; callers must test
            // hasException before using rspObject.
            out.setHasException(true);
            out.setException(e);
        }
        return out;
    }
}
