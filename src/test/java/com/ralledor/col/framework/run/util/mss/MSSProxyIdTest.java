package com.ralledor.col.framework.run.util.mss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.PlatformStandIn;

class MSSProxyIdTest {

    @TempDir
    static Path var;

    private static PlatformStandIn platform;

    @BeforeAll
    static void start() throws Exception {
        platform = PlatformStandIn.start(0, Paths.get("stubs/data"));
        System.setProperty("col.rest.url", platform.baseUrl());
        System.setProperty("col.var.path", var.toString());
    }

    @AfterAll
    static void stop() {
        platform.stop();
    }

    @Test
    void idMapGoesOutInBatchesOf2000AndKnownIdsKeepTheirLongIds() {
        List<String> extids = new ArrayList<>(List.of("NE=olt-1"));
        for (int i = 1; i < 4500; i++) {
            extids.add("NE=olt-1$ont-" + i);
        }
        Map<String, String> ids = MSSProxy.createInvUuidMap(extids);
        assertEquals(4500, ids.size());
        assertEquals("ne-1", ids.get("NE=olt-1"));
        assertEquals(ids.get("NE=olt-1$ont-4499"),
                MSSProxy.createInvUuidMap(List.of("NE=olt-1$ont-4499")).get("NE=olt-1$ont-4499"));
        assertEquals("NE=olt-1", MSSProxy.getExtId("ne-1"));
    }

    @Test
    void oneFailedBatchDropsTheWholeMap() {
        List<String> extids = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            extids.add("NE=olt-1$port-" + i);
        }
        extids.add("");
        assertNull(MSSProxy.createInvUuidMap(extids));
    }
}
