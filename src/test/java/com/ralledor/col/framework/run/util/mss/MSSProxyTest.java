/*
 * Exercises MSSProxy against the platform and var folder that PlatformTestBase provides. The tests
 * build inventory id maps from external ids and look ids back up, and read controller and
 * access-object communication parameters. They also read model property names from JSON files
 * under col.etc.path, and import a calculation file and poll its task status. The expected names,
 * versions, ports and ids come from the platform's data rather than from these tests.
 */
package com.ralledor.col.framework.run.util.mss;

import com.ralledor.col.framework.run.PlatformTestBase;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;
import com.ralledor.col.framework.interaction.inf.CommParam;
import com.ralledor.col.framework.interaction.inf.CommParameter;
import com.ralledor.col.framework.modelsupt.inf.model.ProtocolType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MSSProxyTest extends PlatformTestBase {

    @Test
    void idMapGoesOutInBatchesOf2000AndKnownIdsKeepTheirLongIds() {
        List<String> extids = new ArrayList<>(List.of("NE=olt-1"));
        // The first id plus indexes 1 to 4499 give 4500 external ids, and the map must cover every
        // one.
        for (int i = 1; i < 4500; i++) {
            extids.add("NE=olt-1$ont-" + i);
        }
        Map<String, String> ids = MSSProxy.createInvUuidMap(extids);
        assertEquals(4500, ids.size());
        // NE=olt-1 is already known to the platform, so it keeps its existing id ne-1.
        assertEquals("ne-1", ids.get("NE=olt-1"));
        assertEquals(ids.get("NE=olt-1$ont-4499"),
                MSSProxy.createInvUuidMap(List.of("NE=olt-1$ont-4499")).get("NE=olt-1$ont-4499"));
        // getExtId maps the other way, from inventory id back to external id.
        assertEquals("NE=olt-1", MSSProxy.getExtId("ne-1"));
    }

    @Test
    void oneFailedBatchDropsTheWholeMap() {
        List<String> extids = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            extids.add("NE=olt-1$port-" + i);
        }
        // The empty id comes after 2000 valid ones, yet the whole result is null rather than a
        // partial map.
        extids.add("");
        assertNull(MSSProxy.createInvUuidMap(extids));
    }

    @Test
    void controllerParamsComeFromItsOsObjectAndCommonPara() {
        // a CommonPara with a version but no protocol is passed over
        platform.inventory.add("CommonPara", Map.of("id", "cp-os-1-v", "version", "2"));
        platform.inventory.addRelation("OS-CommonPara", Map.of("src", "os-1", "dst", "cp-os-1-v"));
        // os-1 is resolved through the OS-CommonPara relation; the product, version, vendor, IP
        // and telnet values asserted below come from the platform's data, not from the versioned
        // CommonPara added above.
        CommParam cp = MSSProxy.getCtrlCommPara("os-1");
        assertEquals(List.of("ACME-CTRL", "V200R001", "ACME", "127.0.0.1"),
                List.of(cp.getProductName(), cp.getProductVersion(), cp.getVendorName(), cp.getManageIp()));
        TelParam telnet = (TelParam) cp.getProtocolMap().get(ProtocolType.TELNET);
        assertEquals(List.of(2323, "ctrl", "127.0.0.1"), List.of(telnet.getPort(), telnet.getUserName(), telnet.getHostIP()));
        // An OS id with no data gives null instead of an empty parameter set.
        assertNull(MSSProxy.getCtrlCommPara("os-x"));
    }

    @Test
    void accessObjectParamsComeFromItsAccessPointAndCommParam() {
        CommParam cp = MSSProxy.getAcessObjCommPara("sys-1");
        assertEquals(List.of("ACME-NMS", "V300R001", "ACME", "127.0.0.1"),
                List.of(cp.getProductName(), cp.getProductVersion(), cp.getVendorName(), cp.getManageIp()));
        CommParameter https = (CommParameter) cp.getProtocolMap().get(ProtocolType.HTTPS);
        assertEquals(List.of(8443, "sys-1-https", "sys-1"), List.of(https.getPort(), https.getCommParamId(), https.getObjectId()));
        // getCommParams is a JSON string; the message argument prints it when the check fails.
        assertTrue(https.getCommParams().contains("\"userName\":\"nbi\""), https.getCommParams());
    }

    @Test
    void modelPropertiesKeepTheBasicNamesWithoutExtensionProperties() throws Exception {
        Path model = Files.createDirectories(var.resolve("etc/model"));
        Files.writeString(model.resolve("Fan.json"),
            "{\"resourceEntities\":[{\"infomodel\":{\"basic\":{\"property\":[{\"name\":\"speed\"}]}}}]}");
        Files.writeString(model.resolve("Psu.json"), "{\"resourceEntities\":[{\"infomodel\":"
            + "{\"basic\":{\"property\":[{\"name\":\"watts\"}]},\"extension\":{}}}]}");
        // The model files are read from <col.etc.path>/model/<name>.json; Psu's empty extension
        // object must not change the basic names returned.
        System.setProperty("col.etc.path", var.resolve("etc").toString());
        try {
            assertEquals(List.of("speed"), MSSProxy.getModelProperty("Fan"));
            assertEquals(List.of("watts"), MSSProxy.getModelProperty("Psu"));
        } finally {
            // Restored in finally so later tests see the default etc path even when an assertion
            // fails.
            System.setProperty("col.etc.path", "etc");
        }
    }

    @Test
    void calcImportReportsItsTaskResult() throws Exception {
        Path dir = Files.createDirectories(var.resolve("calc"));
        Files.writeString(dir.resolve("INSERT_ONT.csv"), "id\nont-1\n");
        // importCalFile returns a task id that getCalTaskStatus maps to SUCCESS, while an unknown
        // id gives null.
        assertEquals("SUCCESS", MSSProxy.getCalTaskStatus(MSSProxy.importCalFile(dir.toString())));
        assertNull(MSSProxy.getCalTaskStatus("no-such-task"));
    }
}
