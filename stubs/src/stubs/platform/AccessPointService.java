// Stand-in for the remote system access point service: /rest/ies/systemaccesspoint/v1/instance/{id} and .../commparam.
package stubs.platform;

import java.util.List;
import java.util.Map;

import stubs.platform.PlatformStandIn.Response;

/**
 * Access objects are the stored "SystemAccessPoint" objects (productName, version, vendor,
 * hostName, protocol); their comm params the "SystemAccessPointCommParam" objects (systemId,
 * protocol, hostName, paramInfo as JSON text).
 */
public final class AccessPointService {

    private static final String URL = "/rest/ies/systemaccesspoint/v1/";

    private AccessPointService() {
    }

    public static void register(PlatformStandIn p) {
        InventoryStore inv = p.inventory;
        p.route("GET", URL + "instance/([^/]+)", r -> {
            Map<String, Object> ap = inv.get("SystemAccessPoint", r.group(1));
            return ap == null ? Response.json(404, Map.of("error", "no access point " + r.group(1)))
                    : Response.json(ap);
        });
        // protocol and systemId select one comm param, answered as {"data": param}.
        p.route("GET", URL + "commparam", r -> {
            List<Map<String, Object>> found = inv.find("SystemAccessPointCommParam", "systemId=':s' and protocol=':p'",
                    Map.of("s", String.valueOf(r.param("systemId")), "p", String.valueOf(r.param("protocol"))));
            return found.isEmpty() ? Response.json(404, Map.of("error", "no comm param for " + r.query()))
                    : Response.json(Map.of("data", found.get(0)));
        });
    }
}
