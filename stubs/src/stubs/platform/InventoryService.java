// Stand-in for the remote inventory resource service: the generic REST of /rest/pmeresmgmt/v1/resources/{type}/objects.
package stubs.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.platform.PlatformStandIn.Response;

public final class InventoryService {

    private static final String OBJECTS = "/rest/pmeresmgmt/v1/resources/([^/]+)/objects";

    private InventoryService() {
    }

    public static void register(PlatformStandIn p) {
        InventoryStore inv = p.inventory;
        // Paged query: fields, filter, joinAttr, pagenum, pagesize.
        p.route("GET", OBJECTS, r -> Response.json(inv.query(r.group(1), r.query())));
        // One object, answered as {"data": [object]} with the selected fields; the filter is ignored.
        p.route("GET", OBJECTS + "/([^/]+)", r -> {
            Map<String, Object> o = inv.get(r.group(1), r.group(2));
            return o == null ? Response.json(404, Map.of("error", "no " + r.group(1) + " " + r.group(2)))
                    : Response.json(Map.of("data", List.of(InventoryStore.select(o, r.param("fields"), List.of()))));
        });
        // Body {"objects": [..]}: adds (or replaces) each object.
        p.route("POST", OBJECTS, r -> {
            List<Map<String, Object>> added = new ArrayList<>();
            for (Map<String, Object> o : objects(r)) {
                added.add(inv.add(r.group(1), o));
            }
            return Response.json(page(added));
        });
        // Body {"objects": [..]}: merges the fields into the stored objects; 404 (nothing changed) if
        // an id is unknown.
        p.route("PUT", OBJECTS, r -> {
            List<Map<String, Object>> objs = objects(r);
            List<Object> unknown = objs.stream().map(o -> o.get(InventoryStore.ID))
                    .filter(id -> id == null || inv.get(r.group(1), String.valueOf(id)) == null).toList();
            if (!unknown.isEmpty()) {
                return Response.json(404, Map.of("error", "unknown " + r.group(1) + " ids " + unknown));
            }
            List<Map<String, Object>> updated = new ArrayList<>();
            for (Map<String, Object> o : objs) {
                inv.update(r.group(1), o);
                updated.add(inv.get(r.group(1), String.valueOf(o.get(InventoryStore.ID))));
            }
            return Response.json(page(updated));
        });
        // DELETE is InventoryJobService's (by ids or by a cache key).
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objects(PlatformStandIn.Request r) throws Exception {
        Object objs = r.jsonBody().get("objects");
        if (!(objs instanceof List)) {
            throw new IllegalArgumentException("body needs an \"objects\" list");
        }
        return (List<Map<String, Object>>) objs;
    }

    private static Map<String, Object> page(List<Map<String, Object>> objs) {
        Map<String, Object> rsp = new LinkedHashMap<>();
        rsp.put("total", objs.size());
        rsp.put("pageSize", objs.size());
        rsp.put("totalPageNum", 1);
        rsp.put("currentPage", 0);
        rsp.put("objects", objs);
        return rsp;
    }
}
