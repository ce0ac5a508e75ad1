package com.ralledor.col.framework.modelsupt.ability;

import com.ralledor.col.framework.modelsupt.inf.model.schema.Mappingschema;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.File;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The collect abilities of this module. Each reads its mapping schema from the XML files
 * (*.xml, in name order, their schemas merged) under etc/ability/&lt;folder&gt;/.
 */
public enum CollectAbility {
    /** full inventory collection of network elements */
    FullCollectAbility("full"),
    /** API queries (dev models collected and returned directly) */
    ApiCollectAbility("api");

    private static final Logger LOGGER = LoggerFactory.getLogger(CollectAbility.class);

    private final String folder;

    private volatile Mappingschema mappingschema;

    CollectAbility(String folder) {
        this.folder = folder;
    }

    /**
     * Replaces the loaded schema. A missing folder, no file or a malformed file leaves the ability
     * without schema (not ready); errors are logged, never thrown.
     */
    public synchronized void parseConfig() {
        mappingschema = null;
        File dir = new File(SysEnvironment.getEtcPath(), "ability" + File.separator + folder);
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xml"));
        if (null == files || 0 == files.length) {
            LOGGER.error("{}: no mapping schema file under {}", this, dir.getAbsolutePath());
            return;
        }
        Arrays.sort(files);
        try {
            Unmarshaller unmarshaller = JAXBContext.newInstance(Mappingschema.class).createUnmarshaller();
            Mappingschema all = new Mappingschema();
            for (File file : files) {
                Mappingschema one = (Mappingschema) unmarshaller.unmarshal(file);
                all.getSchemas().addAll(one.getSchemas());
            }
            mappingschema = all;
            LOGGER.info("{}: loaded {} schemas from {}", this, all.getSchemas().size(), dir.getAbsolutePath());
        } catch (Exception e) {
            LOGGER.error("{}: parse mapping schema under {} failed", this, dir.getAbsolutePath(), e);
        }
    }

    /**
     * True once a schema file with at least one schema has loaded.
     */
    public boolean isReady() {
        Mappingschema current = mappingschema;
        return null != current && !current.getSchemas().isEmpty();
    }

    /**
     * Null until a parse succeeded.
     */
    public Mappingschema getMappingschema() {
        return mappingschema;
    }
}
