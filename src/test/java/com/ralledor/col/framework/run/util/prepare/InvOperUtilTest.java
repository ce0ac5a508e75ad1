/*
 * Drives InvOperUtil with CSV job files written under the test var folder, then checks the
 * platform inventory. A DELETE_ file removes a resource or a relation, and a failing job shows as
 * false from import and null from export.
 */
package com.ralledor.col.framework.run.util.prepare;

import com.ralledor.col.framework.run.PlatformTestBase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InvOperUtilTest extends PlatformTestBase {

    @Test
    void resourcesAndRelationsListedInTheFilesAreDeleted() throws Exception {
        platform.inventory.add("ONT", Map.of("id", "ont-d", "devUUID", "dev-d", "dsrcResID", "dFR1"));
        platform.inventory.addRelation("ME-ONT", Map.of("src", "me-d", "dst", "ont-d"));
        Path res = Files.createDirectories(var.resolve("res"));
        // Resource deletions list uuids under a uuid header in a file named DELETE_<type>.csv.
        Files.writeString(res.resolve("DELETE_ONT.csv"), "uuid\nont-d\n");
        assertTrue(InvOperUtil.deleteResData("ONT", res.toString()));
        assertNull(platform.inventory.get("ONT", "ont-d"));

        Path rel = Files.createDirectories(var.resolve("rel"));
        // Relation deletions are named by the relation type and give source, destination and
        // destination type; deleteRelData is called with the source type ME.
        Files.writeString(rel.resolve("DELETE_ME-ONT.csv"), "src_uuid,dst_uuid,dst_type\nme-d,ont-d,ONT\n");
        assertTrue(InvOperUtil.deleteRelData("ME", rel.toString()));
        // Only relations from me-d are checked, so other ME-ONT relations in the platform data do
        // not affect the result.
        assertEquals(List.of(), platform.inventory.relations("ME-ONT").stream()
            .filter(r -> "me-d".equals(r.get("src"))).toList());
    }

    @Test
    void failedJobsAreReportedAsFailures() throws Exception {
        Path res = Files.createDirectories(var.resolve("bad"));
        Files.writeString(res.resolve("INSERT_ONT.csv"), "id,devUUID\nont-b,dev-b\n");
        assertFalse(InvOperUtil.importResData("ONT", res.toString(), 0));
        assertNull(InvOperUtil.exportResData("ONT", "devUUID=dev-b"));
    }
}
