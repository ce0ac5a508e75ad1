package com.ralledor.col.framework.modelsupt.devmodel.model.relationmodel;

import com.ralledor.col.framework.run.model.Relationtype;

import lombok.Data;

/**
 * Holds the relation an inventory model has with another model.
 */
public final class Relationmodel {

    @Data
    public static class Relation {
        private String src;

        private String dst;

        private String owner;

        private Relationtype type;
    }
}
