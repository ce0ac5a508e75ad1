package com.ralledor.col.framework.modelsupt.inf.model.msgadapter;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * How a column is read for the devices it matches. protocol lists protocol names (e.g.
 * "SNMPV2C,SNMPV3"); vender, devtype and devver are "COMMON" or the values to match.
 * For a "table" dev model oid is the column OID that is walked, the suffix after it being the row
 * index; for a "scalar" dev model oid is the full OID read with one GET. An index column
 * (index=true) takes the row index itself as its value and reads no OID.
 */
@Data
public class MessageAdapter {
    @XmlAttribute
    private String protocol;

    @XmlAttribute
    private String vender;

    @XmlAttribute
    private String devtype;

    @XmlAttribute
    private String devver;

    @XmlAttribute
    private String oid;

    @XmlAttribute
    private boolean index;
}
