/*
 * Lists three kinds of relation and binds each to identical text for XML through JAXB. fromValue
 * matches ignoring case, so "aggregation" gives AGGREGATION. A value that matches nothing,
 * including null, throws IllegalArgumentException.
 */
package com.ralledor.col.framework.run.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "relationtype")  
@XmlEnum
public enum Relationtype {
	
	@XmlEnumValue(value="COMPOSITION")
	COMPOSITION("COMPOSITION"),
	@XmlEnumValue(value="AGGREGATION")
	AGGREGATION("AGGREGATION"),
	@XmlEnumValue(value="ASSOCIATION")
	ASSOCIATION("ASSOCIATION");
	
    private final String typevalue; 

    Relationtype(String value) {
        typevalue = value; 
    }

    public String value() {
        return typevalue;
    }
    
    public static Relationtype fromValue(String value) {
        for (Relationtype c: Relationtype.values()) { 
            if (c.typevalue.equalsIgnoreCase(value)) { 
                return c; 
            }
        }
        throw new IllegalArgumentException(value);
    }
}
