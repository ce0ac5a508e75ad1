package com.ralledor.col.framework.modelsupt.devmodel.model.relationmodel;

import com.ralledor.col.framework.run.model.Relationtype;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

/**
 * The relations an inventory model has with other models.
 */
@Data
public class Relationmodel {
    private List<Relation> relation = new ArrayList<>();

    @Data
    public static class Relation {
        @XmlAttribute
        private String src;

        @XmlAttribute
        private String dst;

        @XmlAttribute
        private String owner;

        @XmlAttribute
        private Relationtype type;
    }
}
