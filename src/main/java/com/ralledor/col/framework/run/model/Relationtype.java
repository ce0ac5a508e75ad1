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

    Relationtype(String v) {
        typevalue = v; 
    }

    public String value() {
        return typevalue;
    }
    
    /**
     * Case is ignored, so "composition" gives COMPOSITION. Null or any other value throws
     * IllegalArgumentException.
     */
    public static Relationtype fromValue(String v) {
        for (Relationtype c: Relationtype.values()) { 
            if (c.typevalue.equalsIgnoreCase(v)) { 
                return c; 
            }
        }
        throw new IllegalArgumentException(v);
    }
}
