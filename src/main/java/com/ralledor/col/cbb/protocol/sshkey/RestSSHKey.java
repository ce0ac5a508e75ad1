package com.ralledor.col.cbb.protocol.sshkey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.utraffic.cbb.common.resthelper.RestfulProxy;
import com.utraffic.cbb.common.util.JsonUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSH host-key fingerprint of a device, as the protocol proxy reports it.
 */
public final class RestSSHKey {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestSSHKey.class);

    private static final String FINGERPRINT_URL = "/rest/protocolproxy/v1/ssh/fingerprint";

    private RestSSHKey() {
    }

    /**
     * Null when the proxy knows no host key for the device or cannot be reached.
     */
    public static String getSSHkeyFingerPrint(String userName, String hostIp, int port) {
        RestfulParametes params = new RestfulParametes();
        params.put("user", userName);
        params.put("host", hostIp);
        params.put("port", String.valueOf(port));
        try {
            RestfulResponse rsp = RestfulProxy.get(FINGERPRINT_URL, params);
            if (200 != rsp.getStatus()) {
                LOGGER.warn("no ssh host key of {}:{}: {}", hostIp, port, rsp.getStatus());
                return null;
            }
            Map<String, String> body = JsonUtil.fromJson(rsp.getResponseContent(),
                new TypeReference<Map<String, String>>() {
                });
            return null == body ? null : body.get("fingerprint");
        } catch (ServiceException e) {
            LOGGER.error("get ssh host key of {}:{} failed", hostIp, port, e);
            return null;
        }
    }
}
