package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * SNMP v1/v2c access parameters of a device.
 */
@Getter
@AllArgsConstructor
public class V1And2cSnmpParam {
    private final String hostIP;

    private final int port;

    private final String community;

    private final SnmpVersion version;
}
