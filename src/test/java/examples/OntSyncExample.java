package examples;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralledor.col.framework.modelsupt.ability.CollectAbility;
import com.ralledor.col.framework.run.ont.CollectOntInfoService;
import com.ralledor.col.framework.run.ont.OntFilter;
import com.ralledor.col.framework.run.ont.dao.InventoryDao;
import com.ralledor.col.framework.run.ont.dao.OntInventoryDao;
import com.ralledor.col.framework.run.ont.model.Ont;
import com.ralledor.col.framework.run.util.mss.MSSProxy;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.PlatformStandIn;

/**
 * What a caller of the ONT part does: collect an element's GPON ONTs, drop those that OntFilter
 * filters, save them with OntInventoryDao and print what the inventory then holds. The platform
 * stand-in, started here, plays the platform and the device (default element ne-1).
 */
public final class OntSyncExample {

    /**
     * Collected columns with no matching Ont property are skipped instead of failing convertValue.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static void main(String[] args) throws Exception {
        String meid = args.length > 0 ? args[0] : "ne-1";
        PlatformStandIn platform = PlatformStandIn.start(0, Paths.get("stubs/data"));
        System.setProperty("col.rest.url", platform.baseUrl());
        try {
            CollectAbility.ApiCollectAbility.parseConfig();
            Map<String, List<Object>> columns = CollectOntInfoService.collectGponOntInfo(meid);
            if (columns == null) {
                throw new IllegalStateException("no GPON ONTs collected from " + meid);
            }
            String meExtId = MSSProxy.getExtId(meid);
            List<Ont> onts = new ArrayList<>();
            // The number of ONTs is taken from the ifIndex column; a shorter column gives null for
            // the missing indexes.
            for (int i = 0; i < columns.get("ifIndex").size(); i++) {
                // Rows for which the filter returns true are dropped.
                if (!OntFilter.instance.filter(columns, i)) {
                    Map<String, Object> row = new HashMap<>();
                    for (Map.Entry<String, List<Object>> c : columns.entrySet()) {
                        row.put(c.getKey(), c.getValue().size() > i ? c.getValue().get(i) : null);
                    }
                    Ont ont = MAPPER.convertValue(row, Ont.class);
                    ont.setDevUUID(meid);
                    ont.setPonType("GPON");
                    ont.setShowNameSource("NE");
                    // For example, an external id E and ifIndex 7 give EFR7; this string is also
                    // the key later looked up in the uuid map.
                    ont.setDsrcResID(meExtId + "FR" + ont.getIfIndex());
                    onts.add(ont);
                }
            }
            // One call covers every kept ONT, and the returned map is keyed by the same dsrcResID
            // values.
            Map<String, String> uuids = MSSProxy.createInvUuidMap(onts.stream().map(Ont::getDsrcResID).toList());
            onts.forEach(ont -> ont.setUuid(uuids.get(ont.getDsrcResID())));

            OntInventoryDao dao = new OntInventoryDao();
            dao.setIds(List.of(meid));
            dao.save(onts);
            // Reading back through a separate InventoryDao query for the element shows what the
            // save stored, including the name source.
            for (Ont ont : new InventoryDao().queryONTInfo(List.of(meid))) {
                System.out.printf("%s  %s  %s (name from %s)%n", ont.getUuid(), ont.getDsrcResID(), ont.getShowName(),
                    ont.getShowNameSource());
            }
        } finally {
            platform.stop();
        }
    }
}
