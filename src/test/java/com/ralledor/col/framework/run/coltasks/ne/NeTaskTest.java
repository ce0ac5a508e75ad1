/*
 * Runs NeTask end to end for element ne-1 against the platform PlatformTestBase starts, which
 * answers device reads from a device map keyed by IP and stores what is imported. The main test
 * collects ME, Board and Port twice, changing the device data in between. It checks that the
 * second run imports only the difference and leaves the first run's inventory with just those
 * edits applied. The other tests check the result and error codes for an unsupported model and for
 * ne-none. codes flattens a progress into one comparable string, and board, port and rel build
 * expected inventory rows.
 */
package com.ralledor.col.framework.run.coltasks.ne;

import com.ralledor.col.framework.run.PlatformTestBase;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralledor.col.framework.accschdr.entity.ColInvRange;
import com.ralledor.col.framework.accschdr.entity.ColProgress;
import com.ralledor.col.framework.accschdr.entity.ErrInfoReturn;
import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.run.util.mss.MSSProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NeTaskTest extends PlatformTestBase {
    private static final String NE = "ne-1";
    /**
     * The owner value expected on every board and port row. It is JSON text compared verbatim, so
     * its spacing matters.
     */
    private static final String OWNER = "{\"create\":\"col\", \"resType\":\"ME\", \"uuid\":\"ne-1\"}";
    /**
     * OID prefixes for the board table and the port name column. A column number and a row suffix
     * are appended, as in BOARD + col + ".2", or a port index, as in PORT_NAME + index.
     */
    private static final String BOARD = "1.3.6.1.4.1.99999.2.1.1.";
    private static final String PORT_NAME = "1.3.6.1.4.1.99999.3.1.1.3.";

    @BeforeAll
    static void start() throws Exception {
        // Parses the full ability once for the class, because NeTask needs it ready before any
        // run.
        CollectAbility.FullCollectAbility.parseConfig();
    }

    @Test
    void secondRunImportsOnlyTheDifference() {
        // An overall result of 0 and a 0 for each model means that every model was collected
        // without error.
        assertEquals("0 ME=0 Board=0 Port=0", codes(run("t1", "ME", "Board", "Port")));
        // Expected ids come from the same id service the task uses, keyed by the element's
        // external id plus a native id: the slot for boards and the port index for ports.
        String b0 = id("0");
        String b1 = id("1");
        String b2 = id("2");
        String p0 = id("4194304000");
        String p1 = id("4194304256");
        String p2 = id("4194312448");
        Map<String, Set<Map<String, Object>>> first = state();
        assertEquals(Set.of(board(b0, "0", "0/0 GPBD", "GPBD", "21B0GP000001"),
                board(b1, "1", "0/1 EPBD", "EPBD", "21B0EP000002"), board(b2, "2", "0/2 PILA", "PILA", "21B0PW000003")),
                first.get("Board"));
        assertEquals(Set.of(port(p0, "4194304000", "0/0/0", "GPON", "0"), port(p1, "4194304256", "0/0/1", "GPON", "0"),
                port(p2, "4194312448", "0/1/0", "EPON", "1")), first.get("Port"));
        assertEquals(Set.of(rel(NE, b0, "COMPOSITION"), rel(NE, b1, "COMPOSITION"), rel(NE, b2, "COMPOSITION")),
                first.get("ME-Board"));
        assertEquals(Set.of(rel(NE, p0, "COMPOSITION"), rel(NE, p1, "COMPOSITION"), rel(NE, p2, "COMPOSITION")),
                first.get("ME-Port"));
        assertEquals(Set.of(rel(b0, p0, "AGGREGATION"), rel(b0, p1, "AGGREGATION"), rel(b1, p2, "AGGREGATION")),
                first.get("Board-Port"));
        Map<String, Object> me = platform.inventory.get("ME", NE);
        assertEquals(List.of("olt-1", "V100R001C00", "21A0BC1234567"),
                List.of(me.get("showname"), me.get("softwareVersion"), me.get("serialNumber")));

        // the board in slot 2 is pulled out and one port is renamed
        Map<String, String> device = platform.devices.get("127.0.0.1");
        // Removing columns 2, 3 and 4 of the board row that ends in .2 takes the slot-2 board out
        // of the device's answers.
        List.of("2", "3", "4").forEach(col -> device.remove(BOARD + col + ".2"));
        device.put(PORT_NAME + "4194304256", "0/0/1 uplink");
        // Clears the recorded import calls, so only the second run's calls are compared.
        platform.imports.clear();
        assertEquals("0 ME=0 Board=0 Port=0", codes(run("t2", "ME", "Board", "Port")));
        // only the difference is imported: no row inserted, the renamed port updated, the board deleted
        assertEquals(List.of("DELETE_ Board " + b2, "DELETE_ ME-Board " + NE + " " + b2, "UPDATE_ Port " + p1),
                platform.imports.stream().sorted().toList());

        // Applies the same edits to the first snapshot. The sets of maps compare by content, so
        // the whole inventory must equal the edited snapshot.
        first.get("Board").remove(board(b2, "2", "0/2 PILA", "PILA", "21B0PW000003"));
        first.get("ME-Board").remove(rel(NE, b2, "COMPOSITION"));
        first.get("Port").remove(port(p1, "4194304256", "0/0/1", "GPON", "0"));
        first.get("Port").add(port(p1, "4194304256", "0/0/1 uplink", "GPON", "0"));
        assertEquals(first, state());
    }

    @Test
    void unsupportedModelIsReported() {
        // Fan is not among the full ability's models, so its per-model code is 4000011 and the
        // overall result is 4000023.
        assertEquals("4000023 Fan=4000011", codes(run("t3", "Fan")));
    }

    @Test
    void elementWithoutCommParamsIsReported() {
        assertEquals("4000023 ME=4000009", codes(new NeTask("t4", "ne-none", ranges("ME")).execute()));
    }

    /**
     * Runs a task on ne-1 in the calling thread; execute returns the ColProgress the assertions
     * read.
     */
    private static ColProgress run(String taskId, String... models) {
        return new NeTask(taskId, NE, ranges(models)).execute();
    }

    /**
     * Each range names only a model; every other ColInvRange field stays unset.
     */
    private static List<ColInvRange> ranges(String... models) {
        return Stream.of(models).map(m -> {
            ColInvRange range = new ColInvRange();
            range.setModelName(m);
            return range;
        }).toList();
    }

    /** "result model=code ..." of the progress's one object */
    private static String codes(ColProgress progress) {
        // Only the first result object is read, since each task here covers a single element.
        ErrInfoReturn result = progress.getColResult().get(0);
        return result.getResult() + result.getErrInfos().stream().map(e -> " " + e.getObjName() + "=" + e.getErrCode())
                .collect(Collectors.joining());
    }

    /** the long id that the id service keeps for the external id of the element's child */
    private static String id(String nativeId) {
        // Joins the element's external id and the native id with a dollar sign, for example the
        // external id followed by $0 for the slot-0 board, and takes the one id createInvUuid
        // returns.
        return MSSProxy.createInvUuid(List.of(MSSProxy.getExtId(NE) + "$" + nativeId)).get(0);
    }

    /**
     * Snapshots every model and relation table as sets of rows. The row order from the platform
     * then does not matter, and two snapshots compare with equals.
     */
    private static Map<String, Set<Map<String, Object>>> state() {
        Map<String, Set<Map<String, Object>>> state = new HashMap<>();
        for (String type : List.of("ME", "Board", "Port")) {
            state.put(type, new HashSet<>(platform.inventory.list(type)));
        }
        for (String rel : List.of("ME-Board", "ME-Port", "Board-Port")) {
            state.put(rel, new HashSet<>(platform.inventory.relations(rel)));
        }
        return state;
    }

    private static Map<String, Object> board(String id, String slot, String name, String type, String serial) {
        return map("id", id, "owner", OWNER, "meid", NE, "nativeID", slot, "showname", name, "boardType", type,
                "serialNumber", serial);
    }

    private static Map<String, Object> port(String id, String index, String name, String type, String slot) {
        return map("id", id, "owner", OWNER, "meid", NE, "nativeID", index, "showname", name, "portType", type,
                "slot", slot);
    }

    private static Map<String, Object> rel(String src, String dst, String type) {
        return map("src", src, "dst", dst, "relation", type, "servicetype", "NULL");
    }

    /**
     * Builds a map from alternating keys and values; an odd count would throw
     * ArrayIndexOutOfBoundsException on the last key. Map equality ignores the insertion order
     * kept here.
     */
    private static Map<String, Object> map(String... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
