// Stand-in for the remote resource discovery service: an ME's basic info, ME and OS (controller) CommonPara relations and login info.
package stubs.platform;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubs.platform.PlatformStandIn.Response;

/**
 * Answers from the stored ME and CommonPara objects and the "ME-CommonPara" and "OS-CommonPara"
 * relations ({src: ME or OS id, dst: CommonPara id}). The OS objects are served by InventoryService.
 */
public final class DiscoveryService {

    private DiscoveryService() {
    }

    public static void register(PlatformStandIn p) {
        InventoryStore inv = p.inventory;
        // The ME's fields under upper-case names (PRODUCTTYPE, IPADDR, ...).
        p.route("GET", "/rest/resdiscoveryservice/v1/me/([^/]+)", r -> {
            Map<String, Object> me = inv.get("ME", r.group(1));
            if (me == null) {
                return Response.json(404, Map.of("error", "no ME " + r.group(1)));
            }
            Map<String, Object> out = new TreeMap<>();
            me.forEach((k, v) -> out.put(k.toUpperCase(Locale.ENGLISH), v));
            return Response.json(out);
        });
        // src-ids: the ME or OS ids; answers [{"id": CommonPara id, "src": ME or OS id}] under
        // "objects" for ME, under "data" for OS.
        p.route("GET", "/rest/pmeresmgmt/v1/resources/(ME|OS)-CommonPara/relation-objects", r -> {
            List<String> src = List.of(String.valueOf(r.param("src-ids")).split(","));
            String wrapper = "ME".equals(r.group(1)) ? "objects" : "data";
            return Response.json(Map.of(wrapper, inv.relations(r.group(1) + "-CommonPara").stream()
                    .filter(rel -> src.contains(String.valueOf(rel.get("src"))))
                    .map(rel -> Map.of("id", rel.get("dst"), "src", rel.get("src"))).toList()));
        });
        p.route("GET", "/rest/resdiscoveryservice/v1/resources/login-info/([^/]+)", r -> {
            Map<String, Object> para = inv.get("CommonPara", r.group(1));
            return para == null ? Response.json(404, Map.of("error", "no CommonPara " + r.group(1)))
                    : Response.json(Map.of("object", para));
        });
    }
}
