/*
 * Reads an inventory model definition file under etc/model and returns its property names.
 * getModelProperty checks the name, finds the JSON file, reads it with a shared Jackson mapper and
 * walks to the infomodel of the first resource entity. It then gathers names through addNames,
 * first from basic and then from extension. Every failure path logs and returns null. An empty
 * list means the model exists but lists no properties.
 */
package com.ralledor.col.framework.modelsupt.ability.model.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inventory model definitions shipped as etc/model/&lt;name&gt;.json, in the shape the model service
 * answers: resourceEntities[0].infomodel.basic/extension.property[].name, and relationmodel.
 */
public final class UnitedModelUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnitedModelUtil.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UnitedModelUtil() {
    }

    /**
     * The property names of the model, basic then extension; null for an unknown or unreadable
     * model.
     */
    public static List<String> getModelProperty(String modelName) {
        // Only word characters and hyphens pass, so "ne-port" is looked up while "a/b" or "../x"
        // return null before any file is touched.
        if (null == modelName || !modelName.matches("[\\w-]+")) {
            return null;
        }
        File file = new File(SysEnvironment.getEtcPath(), "model" + File.separator + modelName + ".json");
        if (!file.isFile()) {
            LOGGER.error("model {} has no definition {}", modelName, file.getAbsolutePath());
            return null;
        }
        try {
            // path never yields null; a missing key gives a missing node, so a file without
            // resourceEntities reaches the isArray check and returns null instead of throwing.
            JsonNode infomodel = MAPPER.readTree(file).path("resourceEntities").path(0).path("infomodel");
            if (!infomodel.path("basic").path("property").isArray()) {
                LOGGER.error("model {} definition has no basic properties", modelName);
                return null;
            }
            List<String> names = new ArrayList<>();
            addNames(infomodel.path("basic"), names);
            // extension is optional: when it is absent, the loop in addNames finds no property
            // entries and adds nothing.
            addNames(infomodel.path("extension"), names);
            return names;
        } catch (IOException e) {
            LOGGER.error("model {} definition {} cannot be read", modelName, file.getAbsolutePath(), e);
            return null;
        }
    }

    private static void addNames(JsonNode group, List<String> names) {
        for (JsonNode prop : group.path("property")) {
            names.add(prop.path("name").asText());
        }
    }
}
