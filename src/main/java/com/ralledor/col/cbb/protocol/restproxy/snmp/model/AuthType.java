package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * SNMPv3 authentication protocol; the inventory's SNMP records name it by constant name.
 */
public enum AuthType {
    MD5, SHA
}
