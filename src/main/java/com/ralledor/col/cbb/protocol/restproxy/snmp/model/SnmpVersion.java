package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * SNMP protocol version.
 */
public enum SnmpVersion {
    V1, V2C, V3
}
