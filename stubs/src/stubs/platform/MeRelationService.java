// Stand-in for the remote inventory relationship service: POST and DELETE on /rest/pmeresmgmt/v1/resources/ME/relationships-{dst type}.
package stubs.platform;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubs.platform.PlatformStandIn.Response;

/**
 * Body {"relationships": [{"src": ME id, "dst": id, ..}]}, at most 1000 per request; stored as
 * relations "ME-{dst type}". POST adds (replacing the same src and dst), DELETE removes.
 */
public final class MeRelationService {

    private static final String URL = "/rest/pmeresmgmt/v1/resources/ME/relationships-([^/]+)";
    private static final int LIMIT = 1000;

    private MeRelationService() {
    }

    public static void register(PlatformStandIn p) {
        InventoryStore inv = p.inventory;
        p.route("POST", URL, r -> apply(inv, r, true));
        p.route("DELETE", URL, r -> apply(inv, r, false));
    }

    @SuppressWarnings("unchecked")
    private static Response apply(InventoryStore inv, PlatformStandIn.Request r, boolean add) throws Exception {
        Object relationships = r.jsonBody().get("relationships");
        if (!(relationships instanceof List) || ((List<?>) relationships).size() > LIMIT) {
            return Response.json(400, Map.of("error", "body needs \"relationships\", at most " + LIMIT));
        }
        List<Map<String, Object>> rels = (List<Map<String, Object>>) relationships;
        if (rels.stream().anyMatch(rel -> rel.get("src") == null || rel.get("dst") == null)) {
            return Response.json(400, Map.of("error", "each relationship needs src and dst"));
        }
        String name = "ME-" + r.group(1);
        Set<String> keys = rels.stream().map(MeRelationService::key).collect(Collectors.toSet());
        int removed = inv.removeRelations(name, rel -> keys.contains(key(rel)));
        if (add) {
            rels.forEach(rel -> inv.addRelation(name, rel));
        }
        return Response.json(Map.of("total", add ? rels.size() : removed));
    }

    private static String key(Map<String, Object> rel) {
        return rel.get("src") + "\n" + rel.get("dst");
    }
}
