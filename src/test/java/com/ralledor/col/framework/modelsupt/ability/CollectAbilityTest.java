/*
 * Checks that the collect abilities turn their shipped XML schemas into ready mapping schemas, and
 * that a broken or missing schema leaves them unready without throwing. Both tests depend on the
 * JVM-wide col.etc.path property: the second test points it at a temp folder before parsing, and
 * restoreEtc resets it after every test. The first test waits for AbilityLoader to finish parsing
 * in the background. It then walks the full and API schemas: supported models, device model tree,
 * message adapters and mapping rules. The helpers onlySchema, adapters and names turn the parsed
 * objects into lists and maps that assertEquals can compare.
 */
package com.ralledor.col.framework.modelsupt.ability;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralledor.col.framework.modelsupt.ability.model.util.UnitedModelUtil;
import com.ralledor.col.framework.modelsupt.inf.model.devmodel.DevModel;
import com.ralledor.col.framework.modelsupt.inf.model.devmodel.Property;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.FieldMapping;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.InvModel;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.MappingUnit;
import com.ralledor.col.framework.modelsupt.inf.model.modelmapping.Mappingrule;
import com.ralledor.col.framework.modelsupt.inf.model.msgadapter.MessageAdapter;
import com.ralledor.col.framework.modelsupt.inf.model.schema.Schema;
import com.ralledor.col.framework.modelsupt.schema.model.Target;
import com.ralledor.col.framework.run.ability.AbilityLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectAbilityTest {
    /**
     * Resolved once, against the working directory, when the class loads. It therefore stays an
     * absolute path even after a test sets col.etc.path to a temporary folder.
     */
    private static final String SHIPPED_ETC = new File("etc").getAbsolutePath();

    @AfterEach
    void restoreEtc() {
        // Runs even when an assertion fails. This keeps the temp etc folder of the
        // malformed-schema test out of later test classes, which share this JVM-wide property.
        System.setProperty("col.etc.path", SHIPPED_ETC);
    }

    @Test
    void loaderMakesShippedAbilitiesReady() throws InterruptedException {
        System.setProperty("col.etc.path", SHIPPED_ETC);
        new AbilityLoader().start();
        // start returns before parsing is done, so the loop polls both abilities every 50 ms. It
        // waits at most 200 × 50 ms = 10 seconds and stops early once both report ready.
        for (int i = 0; i < 200 && !(CollectAbility.FullCollectAbility.isReady()
                && CollectAbility.ApiCollectAbility.isReady()); i++) {
            Thread.sleep(50);
        }
        assertTrue(CollectAbility.FullCollectAbility.isReady());
        assertTrue(CollectAbility.ApiCollectAbility.isReady());

        Schema full = onlySchema(CollectAbility.FullCollectAbility);
        assertEquals(List.of("ME", "Board", "Port"), names(full.getSuppModels(), InvModel::getModelName));
        DevModel ne = full.getDevModelTree();
        assertEquals("ne", ne.getName());
        assertEquals(List.of("board", "port"), names(ne.getChildren(), DevModel::getName));
        Map<String, MessageAdapter> board = adapters(ne.getChildren().get(0));
        assertTrue(board.get("boardIndex").isIndex());
        assertEquals("1.3.6.1.4.1.99999.2.1.1.2", board.get("boardName").getOid());
        assertEquals("SNMPV2C,SNMPV3", board.get("boardName").getProtocol());
        // every mapped field is a property of its inventory model, or the mapping drops it
        for (MappingUnit unit : full.getMappingUnits()) {
            for (Mappingrule rule : unit.getMappingrules()) {
                // getModelProperty gives the property names of an inventory model, or null for an
                // unknown one, as the NoSuchModel assertion below shows. Passing the destination
                // table as the failure message names the model whose mapping went wrong.
                List<String> props = UnitedModelUtil.getModelProperty(rule.getDsttable());
                assertTrue(props.containsAll(names(rule.getFieldMappings().getFieldMapping(),
                        FieldMapping::getDstfield)), rule.getDsttable());
            }
        }
        // The check relies on mapping units keeping their schema order: index 2 is the third unit.
        assertEquals("Board", full.getMappingUnits().get(2).getRelationrules().get(0).getSrctable());
        assertNull(UnitedModelUtil.getModelProperty("NoSuchModel"));

        Schema api = onlySchema(CollectAbility.ApiCollectAbility);
        assertEquals(List.of("gponOntInfo", "eponOntInfo"), names(api.getSuppModels(), InvModel::getModelName));
        // toMap throws on a duplicate query name, so the size of 12 also proves that the names are
        // distinct.
        Map<String, DevModel> queries = api.getDevModelTree().getChildren().stream()
                .collect(Collectors.toMap(DevModel::getName, Function.identity()));
        assertEquals(12, queries.size());
        // The same checks run for the gpon and epon query families. Each query is found by
        // appending a number to the family name, such as gponOntInfo1.
        for (String pon : List.of("gponOntInfo", "eponOntInfo")) {
            assertTrue(adapters(queries.get(pon + "1")).get("ifIndex").isIndex());
            assertTrue(adapters(queries.get(pon + "3")).keySet().containsAll(List.of("onuFormIndex", "onuForm")));
            assertTrue(adapters(queries.get(pon + "4")).containsKey("authType"));
            assertTrue(adapters(queries.get(pon + "6")).keySet().containsAll(List.of("typeIndex",
                    "hwXponOntDdmInfoExModuleType", "subTypeIndex", "hwXponOntDdmInfoExSubType")));
            assertTrue(queries.containsKey(pon + "5") && queries.containsKey(pon + "7"));
        }
    }

    @Test
    void malformedOrMissingSchemaLeavesAbilityNotReady(@TempDir Path etc) throws Exception {
        CollectAbility.FullCollectAbility.parseConfig();
        // Parses the shipped etc first, so the later false comes from the broken file and not from
        // an ability that was never ready.
        assertTrue(CollectAbility.FullCollectAbility.isReady());

        Files.createDirectories(etc.resolve("ability/full"));
        // The XML stops after an opening schema element, so it cannot be parsed. It sits under
        // ability/full, the folder the full ability reads.
        Files.writeString(etc.resolve("ability/full/broken.xml"), "<mappingschema><schema name=\"x\">");
        System.setProperty("col.etc.path", etc.toString());
        assertDoesNotThrow(CollectAbility.FullCollectAbility::parseConfig);
        // The API ability is parsed against the same folder, which has no API schema at all, so
        // this covers the missing case.
        assertDoesNotThrow(CollectAbility.ApiCollectAbility::parseConfig);
        assertFalse(CollectAbility.FullCollectAbility.isReady());
        // A failed parse also clears the schema parsed earlier instead of keeping the last good
        // one.
        assertNull(CollectAbility.FullCollectAbility.getMappingschema());
        assertFalse(CollectAbility.ApiCollectAbility.isReady());
    }

    /**
     * Asserts that the ability holds exactly one schema whose first target has the expected
     * vender, name and version, then returns that schema.
     */
    private static Schema onlySchema(CollectAbility ability) {
        List<Schema> schemas = ability.getMappingschema().getSchemas();
        assertEquals(1, schemas.size());
        Target target = schemas.get(0).getTarget().get(0);
        assertEquals(List.of("ACME", "ACME-OLT", "COMMON"),
                List.of(target.getVender(), target.getName(), target.getVersion()));
        return schemas.get(0);
    }

    /**
     * Maps each basic property name to its first message adapter. toMap throws on a duplicate name
     * and on a null adapter, so either case fails the test.
     */
    private static Map<String, MessageAdapter> adapters(DevModel model) {
        return model.getBasic().getProperty().stream()
                .collect(Collectors.toMap(Property::getName, p -> p.getMessageAdapter().get(0)));
    }

    /**
     * Projects each item to a string in list order, so comparing with List.of also checks the
     * order.
     */
    private static <T> List<String> names(List<T> items, Function<T, String> name) {
        return items.stream().map(name).collect(Collectors.toList());
    }
}
