/*
 * Immutable SNMPv3 access parameters of one device: host and port, the USM user name, and the
 * authentication and privacy protocols with their passwords.
 */
package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * SNMPv3 (USM) access parameters of a device.
 */
@Getter
@AllArgsConstructor
public class V3SnmpParam {
    private final String hostIP;

    private final int port;

    private final String userName;

    private final AuthType authType;

    private final String authPassword;

    private final PrivacyType privType;

    private final String privPassword;
}
