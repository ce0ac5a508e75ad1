package com.ralledor.col.framework.modelsupt.inf.model.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Root of a mapping schema file: one schema per supported device type.
 */
@Data
@XmlRootElement(name = "mappingschema")
public class Mappingschema {
    @XmlElement(name = "schema")
    private List<Schema> schemas = new ArrayList<>();
}
