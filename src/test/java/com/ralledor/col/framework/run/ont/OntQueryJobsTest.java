/*
 * Exercises the configured API queries and the ONT information and filter jobs against the OLT
 * seeded in the platform from PlatformTestBase. CommQueryWithConfig.commonQueryWithConfig runs one
 * query by model name for an element and returns its columns as lists aligned by row, or null on
 * failure. getErrInfo reads back the code of the last run of that query on the calling thread.
 * CollectOntInfoService merges several such queries into one column map per PON type.
 * OntFilter.filter returns true for a row index whose values match a rule.
 */
package com.ralledor.col.framework.run.ont;

import com.ralledor.col.framework.run.PlatformTestBase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.run.ont.util.CommQueryWithConfig;
import com.ralledor.col.framework.run.util.io.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The API query, ONT information and ONT filter jobs against the platform stand-in's seeded OLT
 * (ne-1 at 127.0.0.1; ne-2 at 127.0.0.2 does not answer).
 */
class OntQueryJobsTest extends PlatformTestBase {

    /**
     * ifIndex values of the three GPON ONTs in returned order; each is a port index followed by a
     * dot and a number.
     */
    private static final List<String> GPON_ONTS = List.of("4194304000.0", "4194304000.1", "4194304256.0");

    @BeforeAll
    static void start() throws Exception {
        // Parses the API ability so that query names such as gponOntInfo1 resolve.
        CollectAbility.ApiCollectAbility.parseConfig();
    }

    @Test
    void queryReadsTheConfiguredColumnsOfEachOnt() throws Exception {
        Map<String, List<Object>> result = CommQueryWithConfig.commonQueryWithConfig("ne-1", "gponOntInfo1",
            Map.of("uuid", "ne-1"));
        // 0 is the code recorded for a successful run.
        assertEquals("0", CommQueryWithConfig.getErrInfo("gponOntInfo1"));
        // a failed query on another thread leaves this thread's error info as it was
        Thread other = new Thread(() -> CommQueryWithConfig.commonQueryWithConfig("ne-x", "gponOntInfo1",
            Map.of("uuid", "ne-x")));
        other.start();
        // join makes sure the other thread's failure has been recorded before this thread reads
        // its own code again.
        other.join();
        assertEquals("0", CommQueryWithConfig.getErrInfo("gponOntInfo1"));
        // Keys come back in the configured column order.
        assertEquals(List.of("ifIndex", "sn", "ontid", "showName"), List.copyOf(result.keySet()));
        assertEquals(GPON_ONTS, result.get("ifIndex"));
        assertEquals(List.of("ACME00000001", "ACME00000002", "ACME00000003"), result.get("sn"));
        assertEquals(List.of("ONT-A1", "ONT-A2", "ONT-B1"), result.get("showName"));
        // The query also writes its raw device rows to a CSV under the default task id, the
        // element and devModel. Every header column is prefixed with dev- and the query name.
        File devFile = new File(FileUtil.createDateFilePath("colrun/collectdata"),
            "commonQueryDefaultTaskId/ne-1/devModel/dev-gponOntInfo1.csv");
        assertEquals("dev-gponOntInfo1.ifIndex,dev-gponOntInfo1.sn,dev-gponOntInfo1.ontid,dev-gponOntInfo1.showName",
            Files.readAllLines(devFile.toPath()).get(0));
    }

    @Test
    void queryOfAnUnknownElementFails() {
        // For an element id unknown to the platform, the call returns null and records 4000009.
        assertNull(CommQueryWithConfig.commonQueryWithConfig("ne-x", "gponOntInfo1", Map.of("uuid", "ne-x")));
        assertEquals("4000009", CommQueryWithConfig.getErrInfo("gponOntInfo1"));
    }

    @Test
    void queryOfADeviceThatDoesNotAnswerFails() {
        // A known element whose device gives no answer fails with a different code from an unknown
        // element.
        assertNull(CommQueryWithConfig.commonQueryWithConfig("ne-2", "gponOntInfo1", Map.of("uuid", "ne-2")));
        assertEquals("4000013", CommQueryWithConfig.getErrInfo("gponOntInfo1"));
    }

    @Test
    void queryReadsOverSnmpV3() {
        // Keeps the original record so the finally block can restore it; adding with the same id
        // replaces the stored record.
        Map<String, Object> v2c = platform.inventory.get("SNMP", "snmp-1");
        platform.inventory.add("SNMP", Map.of("id", "snmp-1", "showName", "127.0.0.1", "port", "161",
            "snmp_version", "SNMP_VERSION_V3", "userName", "olt-v3", "authProtocol", "SHA",
            "authPswd", "auth-pw-1", "privProtocol", "AES128", "privPswd", "priv-pw-1"));
        try {
            Map<String, List<Object>> result = CommQueryWithConfig.commonQueryWithConfig("ne-1", "gponOntInfo1",
                Map.of("uuid", "ne-1"));
            assertEquals(GPON_ONTS, result.get("ifIndex"));
        } finally {
            platform.inventory.add("SNMP", v2c);
        }
    }

    @Test
    void gponOntInfoMergesTheQueries() {
        Map<String, List<Object>> gpon = CollectOntInfoService.collectGponOntInfo("ne-1");
        assertEquals(GPON_ONTS, gpon.get("ifIndex"));
        assertEquals(List.of("SN", "SN_PASSWORD", "SN_OR_PASSWORD"), gpon.get("authType"));
        // Rows line up by index across the merged columns. A null marks an ONT with no value in
        // that query, which is different from the empty loid string of the third ONT.
        assertEquals(Arrays.asList(null, "4194304000.1", "4194304256.0"), gpon.get("onuFormIndex"));
        assertEquals(Arrays.asList(null, "HGU", "SFU"), gpon.get("onuForm"));
        assertEquals(Arrays.asList("1", null, null), gpon.get("hwXponOntDdmInfoExModuleType"));
        assertEquals(Arrays.asList("2", null, null), gpon.get("hwXponOntDdmInfoExSubType"));
        assertEquals(List.of("loid-a1", "loid-a2", ""), gpon.get("loid"));
        assertEquals(List.of("HG8245", "HG8245", "HG8010"), gpon.get("onuType"));
    }

    @Test
    void eponOntInfoMergesTheQueries() {
        Map<String, List<Object>> epon = CollectOntInfoService.collectEponOntInfo("ne-1");
        assertEquals(List.of("4194312448.0", "4194312448.1"), epon.get("ifIndex"));
        assertEquals(List.of("00:11:22:33:44:01", "00:11:22:33:44:02"), epon.get("hwEponDeviceRegOntMac"));
        assertEquals(List.of("LOID_ALWAYS_ON", "LOID_ONCE_ON"), epon.get("authType"));
        assertEquals(Arrays.asList(null, "SFU"), epon.get("onuForm"));
        assertEquals(Arrays.asList("3", null), epon.get("hwXponOntDdmInfoExModuleType"));
        assertEquals(List.of("V2R1", "V2R1"), epon.get("softwareVersion"));
    }

    @Test
    void ontFilterLeavesOutOntsThatMatchARule(@TempDir Path etc) throws Exception {
        // Each rule maps a column to a regular expression. ^ONT-A2$ matches row 1 by showName, and
        // 8010 matches part of row 2's onuType, while row 0 matches neither.
        Files.writeString(etc.resolve("ont_filter.properties"), "showName=^ONT-A2$\nonuType=8010\n");
        // The ONT data is collected before col.etc.path changes, so only the filter reads the temp
        // folder.
        Map<String, List<Object>> gpon = CollectOntInfoService.collectGponOntInfo("ne-1");
        System.setProperty("col.etc.path", etc.toString());
        try {
            assertEquals(List.of(false, true, true),
                List.of(OntFilter.instance.filter(gpon, 0), OntFilter.instance.filter(gpon, 1),
                    OntFilter.instance.filter(gpon, 2)));
        } finally {
            // Restores the relative etc that PlatformTestBase set, even when an assertion fails.
            System.setProperty("col.etc.path", "etc");
        }
    }
}
