/*
 * Asks the protocol proxy for a device's SSH host-key fingerprint, sending user, host and port as
 * request parameters, and turns every failure into a logged null.
 */
package com.ralledor.col.cbb.protocol.sshkey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.ralledor.framework.base.resthelper.RESTClientKit;
import com.ralledor.framework.base.resthelper.RESTResponse;

import java.util.LinkedHashMap;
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
        // LinkedHashMap keeps the parameters in the order user, host, port.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user", userName);
        params.put("host", hostIp);
        params.put("port", String.valueOf(port));
        try {
            RESTResponse<Map<String, String>> rsp = RESTClientKit.getFrom(FINGERPRINT_URL, params,
                new TypeReference<Map<String, String>>() {
                }, false);
            // A proxy answer carrying an exception is only warned about; a thrown ServiceException
            // below is logged as an error; both yield null.
            if (rsp.isHasException()) {
                LOGGER.warn("no ssh host key of {}:{}: {}", hostIp, port, rsp.getException().getMessage());
                return null;
            }
            // A body without a "fingerprint" entry also yields null.
            return null == rsp.getRspObject() ? null : rsp.getRspObject().get("fingerprint");
        } catch (ServiceException e) {
            LOGGER.error("get ssh host key of {}:{} failed", hostIp, port, e);
            return null;
        }
    }
}
