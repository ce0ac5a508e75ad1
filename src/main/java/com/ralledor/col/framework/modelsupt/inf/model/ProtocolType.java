package com.ralledor.col.framework.modelsupt.inf.model;

/**
 * Protocols a device can be reached with. A message adapter names the protocols it supports in one
 * string, for example "SNMPV2C,SNMPV3", matched by the constant names.
 */
public enum ProtocolType {
    SSHV2,
    TELNET,
    HTTPS,
    SNMPV2C,
    SNMPV3
}
