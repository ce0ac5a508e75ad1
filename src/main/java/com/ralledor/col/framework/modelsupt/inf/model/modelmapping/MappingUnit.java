/*
 * Binds one mappingUnit element: its name, the mapping rules that fill inventory tables, and the
 * relation rules that link them.
 */
package com.ralledor.col.framework.modelsupt.inf.model.modelmapping;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;

/**
 * The mapping rules that fill inventory tables, and the relation rules between them.
 */
@Data
public class MappingUnit {
    @XmlAttribute
    private String unitName;

    /**
     * A mappingrules wrapper element holds the mappingrule elements; if the wrapper is absent, the
     * list stays empty.
     */
    @XmlElementWrapper(name = "mappingrules")
    @XmlElement(name = "mappingrule")
    private List<Mappingrule> mappingrules = new ArrayList<>();

    @XmlElementWrapper(name = "relationrules")
    @XmlElement(name = "relationrule")
    private List<Relationrule> relationrules = new ArrayList<>();
}
