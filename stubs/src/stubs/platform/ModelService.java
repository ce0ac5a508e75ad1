// Stand-in for the remote inventory model service: /rest/pmeresmgmt/v1/models/{name} answers the shipped definition.
package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.utraffic.cbb.common.util.SysEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.platform.PlatformStandIn.Response;

/**
 * Serves the definition files that ship in &lt;col.etc.path&gt;/model as they are:
 * resourceEntities[0].infomodel basic and extension properties, and the relationmodel.
 */
public final class ModelService {

    private ModelService() {
    }

    public static void register(PlatformStandIn p) {
        p.route("GET", "/rest/pmeresmgmt/v1/models/([\\w-]+)", r -> {
            Path f = file(r.group(1));
            return Files.isRegularFile(f) ? new Response(200, Files.readString(f, StandardCharsets.UTF_8),
                    "application/json;charset=UTF-8") : Response.json(404, Map.of("error", "no model " + r.group(1)));
        });
    }

    /**
     * The basic then extension property names of a model (the columns of an export); empty for an
     * unknown one.
     */
    static List<String> properties(String model) throws IOException {
        List<String> names = new ArrayList<>();
        Path f = file(model);
        if (model.matches("[\\w-]+") && Files.isRegularFile(f)) {
            JsonNode info = PlatformStandIn.JSON.readTree(f.toFile()).path("resourceEntities").path(0).path("infomodel");
            for (String group : List.of("basic", "extension")) {
                info.path(group).path("property").forEach(prop -> names.add(prop.path("name").asText()));
            }
        }
        return names;
    }

    private static Path file(String model) {
        return Paths.get(SysEnvironment.getEtcPath(), "model", model + ".json");
    }
}
