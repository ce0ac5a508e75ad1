package com.ralledor.col.framework.modelsupt.inf.model.schema;

import com.ralledor.col.framework.modelsupt.inf.model.devmodel.DevModel;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.InvModel;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.MappingUnit;
import com.ralledor.col.framework.modelsupt.schema.model.Target;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import lombok.Data;
import lombok.ToString;

/**
 * The collect ability for some device types: the targets it applies to, the inventory models it
 * supports, the device model tree to collect and the units mapping device data to inventory.
 */
@Data
@ToString(of = {"name", "target"})
public class Schema {
    @XmlAttribute
    private String name;

    private List<Target> target = new ArrayList<>();

    @XmlElementWrapper(name = "suppModels")
    @XmlElement(name = "invModel")
    private List<InvModel> suppModels = new ArrayList<>();

    private DevModel devModelTree;

    @XmlElementWrapper(name = "mappingUnits")
    @XmlElement(name = "mappingUnit")
    private List<MappingUnit> mappingUnits = new ArrayList<>();
}
