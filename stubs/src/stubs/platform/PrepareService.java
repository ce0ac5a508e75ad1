// Stand-in for the remote calculation prepare service: /rest/prepareservice/v1/res and /rest/prepareservice/v1/{taskid}.
package stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.utraffic.cbb.common.cache.dfs.DummyCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

import stubs.platform.PlatformStandIn.Response;

/**
 * POST body [{"dsrcid", "proctype", "datapath": cache key}]: one task per entry, whose result is
 * SUCCESS when the file cache (DummyCache) holds files under the key, else FAILED.
 */
public final class PrepareService {

    private static final String URL = "/rest/prepareservice/v1/";

    private PrepareService() {
    }

    public static void register(PlatformStandIn p) {
        Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
        p.route("POST", URL + "res", r -> {
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> req : PlatformStandIn.JSON.readValue(r.body(),
                    new TypeReference<List<Map<String, Object>>>() {
                    })) {
                Map<String, Object> task = new LinkedHashMap<>();
                task.put("taskid", UUID.randomUUID().toString());
                task.put("result", holdsFiles(Objects.toString(req.get("datapath"), null)) ? "SUCCESS" : "FAILED");
                tasks.put((String) task.get("taskid"), task);
                data.add(Map.of("taskid", task.get("taskid")));
            }
            return Response.json(Map.of("result", true, "data", data));
        });
        // MSSProxy asks for ".../v1//{taskid}", hence the "/+".
        p.route("GET", "/rest/prepareservice/v1/+([^/]+)", r -> {
            Map<String, Object> task = tasks.get(r.group(1));
            return task == null ? Response.json(404, Map.of("error", "no task " + r.group(1)))
                    : Response.json(Map.of("result", true, "data", List.of(task)));
        });
    }

    private static boolean holdsFiles(String key) {
        try {
            File dir = new File(DummyCache.getInstance().get(key));
            String[] files = dir.list();
            FileUtils.deleteDirectory(dir);
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
