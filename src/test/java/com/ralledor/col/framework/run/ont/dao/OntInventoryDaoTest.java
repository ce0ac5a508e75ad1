/*
 * Checks how the ONT inventory DAOs read and write ONT records, elements, ports and element-to-ONT
 * relations in the platform's inventory. The save test seeds four stored ONTs of one device and
 * saves three collected ones. It then checks which records were updated, kept, created or deleted.
 * The two paging tests use 2500 items, more than two pages of 1000.
 */
package com.ralledor.col.framework.run.ont.dao;

import com.ralledor.col.framework.run.PlatformTestBase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralledor.col.framework.run.ont.model.NEEntity;
import com.ralledor.col.framework.run.ont.model.Ont;
import com.ralledor.col.framework.run.ont.model.PortEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OntInventoryDaoTest extends PlatformTestBase {

    @Test
    void saveUpdatesByUuidOrByFrKeyAndDeletesTheRest() throws Exception {
        platform.inventory.add("ONT", stored("a", "oldFR1", "U2000"));
        platform.inventory.add("ONT", stored("b", "oldFR2", "U2000"));
        platform.inventory.add("ONT", stored("c", "oldFR3", "NMS"));
        platform.inventory.add("ONT", stored("d", "oldFR", "U2000"));
        OntInventoryDao dao = new OntInventoryDao();
        // dev-s is the devUUID of every seeded and collected ONT.
        dao.setIds(List.of("dev-s"));
        // Wrapped in an ArrayList so that save gets a modifiable list.
        dao.save(new ArrayList<>(List.of(collected("a", "newFR1"), collected("n2", "newFR2"),
            collected("n3", "newFR3"))));

        // a matches by uuid and takes every collected value. n2 has no uuid match but lands on b,
        // which keeps its id, name and dsrcResID and takes n2's sn. c and d are deleted, and n3 is
        // added as a new record.
        Map<String, Object> a = platform.inventory.get("ONT", "a");
        assertEquals(List.of("sn-a", "collected a", "newFR1"), List.of(a.get("sn"), a.get("showName"), a.get("dsrcResID")));
        Map<String, Object> b = platform.inventory.get("ONT", "b");
        assertEquals(List.of("sn-n2", "stored b", "oldFR2"), List.of(b.get("sn"), b.get("showName"), b.get("dsrcResID")));
        assertNull(platform.inventory.get("ONT", "n2"));
        assertNull(platform.inventory.get("ONT", "c"));
        assertNull(platform.inventory.get("ONT", "d"));
        assertEquals("collected n3", platform.inventory.get("ONT", "n3").get("showName"));
    }

    @Test
    void queryPagesPast1000Onts() throws Exception {
        for (int i = 0; i < 2500; i++) {
            // All 2500 ONTs share devUUID dev-p, so one query has to gather more than two full
            // pages.
            platform.inventory.add("ONT", Map.of("id", "p" + i, "devUUID", "dev-p", "dsrcResID", "pFR" + i));
        }
        assertEquals(2500, new InventoryDao().queryONTInfo(List.of("dev-p")).size());
    }

    @Test
    void elementsByRoleAndPortsByType() {
        OntInventoryDao dao = new OntInventoryDao();
        List<NEEntity> nes = dao.getNEs("OLT");
        assertEquals(1, nes.size());
        assertEquals(List.of("ne-1", "olt-1", "127.0.0.1"),
            List.of(nes.get(0).getUuid(), nes.get(0).getShowName(), nes.get(0).getIp_addr()));
        // No element has role ONU, and getNEs then returns null rather than an empty list.
        assertNull(dao.getNEs("ONU"));
        List<PortEntity> ports = dao.queryPortByMeIDAndPortName("ne-1", List.of("GPON"));
        assertEquals(List.of("ctp-ne-1-0-1-0"), ports.stream().map(PortEntity::getUuid).toList());
        // idx carries the port index of the single GPON port found.
        assertEquals("4194304000", ports.get(0).getIdx());
    }

    @Test
    void relationsGoOutInPagesOf1000() throws Exception {
        List<Map<String, String>> rels = new ArrayList<>();
        for (int i = 0; i < 2500; i++) {
            rels.add(Map.of("src", "me-r", "dst", "ont-r" + i));
        }
        InventoryDao dao = new InventoryDao();
        dao.updateME2ONTRelations(rels, "POST", "ONT");
        assertEquals(2500, relationsOf("me-r"));
        // POST adds all 2500 relations. A DEL of the first 1500 leaves 1000, so both actions
        // handle lists longer than one page.
        dao.updateME2ONTRelations(rels.subList(0, 1500), "DEL", "ONT");
        assertEquals(1000, relationsOf("me-r"));
    }

    private static long relationsOf(String src) {
        return platform.inventory.relations("ME-ONT").stream().filter(r -> src.equals(r.get("src"))).count();
    }

    /**
     * Every stored ONT has sn-old and showName "stored <id>", so each field of a result shows
     * whether it came from the stored or the collected side.
     */
    private static Map<String, Object> stored(String id, String dsrcResID, String nameSource) {
        Map<String, Object> o = new HashMap<>(Map.of("id", id, "devUUID", "dev-s", "dsrcResID", dsrcResID,
            "showName", "stored " + id, "sn", "sn-old"));
        o.put("showNameSource", nameSource);
        return o;
    }

    /**
     * Collected ONTs carry sn-<id> and showName "collected <id>", the counterpart of the stored
     * values.
     */
    private static Ont collected(String id, String dsrcResID) {
        Ont o = new Ont();
        o.setUuid(id);
        o.setDevUUID("dev-s");
        o.setDsrcResID(dsrcResID);
        o.setShowName("collected " + id);
        o.setSn("sn-" + id);
        return o;
    }
}
