// Stand-in for the remote inventory relation query of controllers: /rest/pmeresmgmt/v1/resources/OS-CommonPara/relation-objects.
package stubs.platform;

import java.util.List;
import java.util.Map;

import stubs.platform.PlatformStandIn.Response;

/**
 * src-ids: the OS (controller) ids; answers {"data": [{"id": CommonPara id, "src": OS id}]} from the
 * "OS-CommonPara" relations. The OS objects themselves are served by InventoryService.
 */
public final class ControllerService {

    private ControllerService() {
    }

    public static void register(PlatformStandIn p) {
        InventoryStore inv = p.inventory;
        p.route("GET", "/rest/pmeresmgmt/v1/resources/OS-CommonPara/relation-objects", r -> {
            List<String> src = List.of(String.valueOf(r.param("src-ids")).split(","));
            return Response.json(Map.of("data", inv.relations("OS-CommonPara").stream()
                    .filter(rel -> src.contains(String.valueOf(rel.get("src"))))
                    .map(rel -> Map.of("id", rel.get("dst"), "src", rel.get("src"))).toList()));
        });
    }
}
