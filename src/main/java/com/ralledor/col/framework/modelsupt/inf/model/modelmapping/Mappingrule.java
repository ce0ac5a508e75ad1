package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * Fills dsttable in dstspace (invModel) from its sources. action is create, append, update or
 * memory_hash_update.
 */
@Data
public class Mappingrule {
    @XmlAttribute
    private String action;

    @XmlAttribute
    private String dstspace;

    @XmlAttribute
    private String dsttable;

    private Sources sources;

    private FilterExprs filterExprs;

    private FieldMappings fieldMappings;

    private ExtId extId;

    @Data
    public static class FieldMappings {
        private List<FieldMapping> fieldMapping = new ArrayList<>();
    }
}
