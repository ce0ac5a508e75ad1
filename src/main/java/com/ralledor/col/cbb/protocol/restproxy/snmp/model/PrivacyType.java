package com.ralledor.col.cbb.protocol.restproxy.snmp.model;

/**
 * SNMPv3 privacy (encryption) protocol; the inventory's SNMP records name it by constant name.
 */
public enum PrivacyType {
    DES, AES128, AES192, AES256
}
