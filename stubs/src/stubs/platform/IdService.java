// Stand-in for the remote id service /rest/utrafficinvidgenservice/v3/ids: a two-way table external id <-> long id.
package stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubs.platform.PlatformStandIn.Response;

/**
 * External ids travel as unpadded URL-safe Base64 of their UTF-8 bytes ("exid"). A new external id
 * gets a new long id; a known one keeps its own. Seeded from ids.json ({external id: long id}).
 */
public final class IdService {

    private static final String URL = "/rest/utrafficinvidgenservice/v3/ids";
    private static final int POST_LIMIT = 2000;

    private final Map<String, String> longByExt = new HashMap<>();
    private final Map<String, String> extByLong = new HashMap<>();

    private IdService() {
    }

    public static void register(PlatformStandIn p) throws IOException {
        IdService ids = new IdService();
        Path seed = p.dataDir.resolve("ids.json");
        if (Files.isRegularFile(seed)) {
            PlatformStandIn.JSON.readValue(seed.toFile(), new TypeReference<Map<String, String>>() {
            }).forEach(ids::put);
        }
        // longids=a,b: {"ids": [{"exid", "longid"}]} for the long ids that have an external id.
        p.route("GET", URL, r -> {
            List<Map<String, String>> out = new ArrayList<>();
            for (String longId : String.valueOf(r.param("longids")).split(",")) {
                String ext = ids.ext(longId.trim());
                if (ext != null) {
                    out.add(entry(encode(ext), longId.trim()));
                }
            }
            return Response.json(Map.of("ids", out));
        });
        // Body {"exids": [{"exid"}]}, at most 2000: each exid echoed as sent with its long id. An
        // empty or undecodable exid fails the whole request.
        p.route("POST", URL, r -> {
            Object exids = r.jsonBody().get("exids");
            if (!(exids instanceof List<?> list) || list.size() > POST_LIMIT) {
                return Response.json(400, Map.of("error", "body needs \"exids\", at most " + POST_LIMIT));
            }
            List<String> exts = new ArrayList<>();
            for (Object o : list) {
                String ext = o instanceof Map<?, ?> m ? decode(m.get("exid")) : null;
                if (ext == null || ext.isEmpty()) {
                    return Response.json(400, Map.of("error", "invalid exid " + o));
                }
                exts.add(ext);
            }
            List<Map<String, String>> out = new ArrayList<>();
            for (int i = 0; i < exts.size(); i++) {
                out.add(entry(String.valueOf(((Map<?, ?>) list.get(i)).get("exid")), ids.longId(exts.get(i))));
            }
            return Response.json(Map.of("ids", out));
        });
    }

    private synchronized void put(String ext, String longId) {
        longByExt.put(ext, longId);
        extByLong.put(longId, ext);
    }

    private synchronized String ext(String longId) {
        return extByLong.get(longId);
    }

    private synchronized String longId(String ext) {
        String id = longByExt.get(ext);
        if (id == null) {
            id = UUID.randomUUID().toString();
            put(ext, id);
        }
        return id;
    }

    private static Map<String, String> entry(String exid, String longId) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("exid", exid);
        e.put("longid", longId);
        return e;
    }

    private static String encode(String ext) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ext.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(Object exid) {
        try {
            return exid == null ? null : new String(Base64.getUrlDecoder().decode(exid.toString()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
