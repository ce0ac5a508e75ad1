// Stand-in for the remote inventory bulk jobs: export/import of objects and relations as CSV through the file cache.
package stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.utraffic.cbb.common.cache.dfs.DummyCache;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;

import stubs.platform.PlatformStandIn.Response;

/**
 * Files travel through the SDK's file cache (DummyCache): an export caches one CSV and its job's
 * result is the key; an import applies the INSERT_, UPDATE_ and DELETE_ CSV files cached under the
 * key "url". Objects are keyed by the "uuid" column; relations are stored under "&lt;src
 * type&gt;-&lt;dst type&gt;" as {src, dst, relation, servicetype}, the relation by name (a numeric
 * code is the position in RELATION_TYPES). Jobs run at once and report
 * {"status":"FINISHED","result":..}, or {"status":"FAILED","result":error} when their work fails
 * (a filter that is not JSON, an imported object row without "uuid").
 */
public final class InventoryJobService {

    private static final String RES = "/rest/pmeresmgmt/v1/resources/([^/]+)/";
    private static final List<String> RELATION_TYPES = List.of("COMPOSITION", "AGGREGATION", "ASSOCIATION");
    private static final List<String> OPS = List.of("INSERT_", "UPDATE_", "DELETE_");
    private static final List<String> REL_HEADER = List.of("src_uuid", "dst_uuid", "dst_type", "relation", "servicetype");

    private InventoryJobService() {
    }

    public static void register(PlatformStandIn p) {
        InventoryStore inv = p.inventory;
        Map<String, Map<String, String>> jobs = new ConcurrentHashMap<>();
        // Body {"filter": "{\"field\":[values]}", "fields": "all"}: each field in its values.
        p.route("POST", RES + "export-objects", r -> job(jobs, () -> {
            Map<String, Object> filter = filter(r.jsonBody().get("filter"));
            List<Map<String, Object>> found = inv.find(r.group(1), filter.keySet().stream()
                    .map(f -> f + " in (:" + f + ")").collect(Collectors.joining(" and ")), filter);
            Set<String> header = new LinkedHashSet<>(List.of("uuid"));
            header.addAll(ModelService.properties(r.group(1)));
            found.forEach(o -> o.keySet().stream().filter(k -> !InventoryStore.ID.equals(k)).forEach(header::add));
            List<List<Object>> rows = new ArrayList<>();
            for (Map<String, Object> o : found) {
                rows.add(header.stream().map(h -> "uuid".equals(h) ? o.get(InventoryStore.ID) : o.getOrDefault(h, ""))
                        .toList());
            }
            return export(r.group(1) + ".csv", header, rows);
        }));
        // Body {"srcUuids": [..], "dstTypes": [..]}.
        p.route("POST", RES + "export-relationships", r -> job(jobs, () -> {
            Map<String, Object> body = r.jsonBody();
            Collection<?> srcs = (Collection<?>) body.getOrDefault("srcUuids", List.of());
            List<List<Object>> rows = new ArrayList<>();
            for (Object dst : (Collection<?>) body.getOrDefault("dstTypes", List.of())) {
                for (Map<String, Object> rel : inv.relations(r.group(1) + "-" + dst)) {
                    if (srcs.contains(rel.get("src"))) {
                        rows.add(List.of(rel.get("src"), rel.get("dst"), dst, rel.get("relation"), rel.get("servicetype")));
                    }
                }
            }
            return export(r.group(1) + "-relationships.csv", REL_HEADER, rows);
        }));
        p.route("POST", RES + "import-objects", r -> job(jobs, () -> {
            String key = (String) r.jsonBody().get("url");
            for (Map.Entry<String, List<Map<String, String>>> file : cached(key).entrySet()) {
                String name = file.getKey();
                for (Map<String, String> row : file.getValue()) {
                    Map<String, Object> obj = new LinkedHashMap<>(row);
                    if (obj.get("uuid") == null) {
                        throw new IllegalArgumentException(name + " has a row without uuid");
                    }
                    obj.put(InventoryStore.ID, obj.remove("uuid"));
                    record(p, name, r.group(1) + " " + obj.get(InventoryStore.ID));
                    if (name.startsWith("INSERT_") || name.startsWith("UPDATE_") && !inv.update(r.group(1), obj)) {
                        inv.add(r.group(1), obj);
                    } else if (name.startsWith("DELETE_")) {
                        inv.delete(r.group(1), List.of(String.valueOf(obj.get(InventoryStore.ID))));
                    }
                }
            }
            return key;
        }));
        p.route("POST", RES + "import-relationships", r -> job(jobs, () -> {
            String key = (String) r.jsonBody().get("url");
            for (Map.Entry<String, List<Map<String, String>>> file : cached(key).entrySet()) {
                String name = file.getKey();
                for (Map<String, String> row : name.startsWith("INSERT_") || name.startsWith("DELETE_")
                        ? file.getValue() : List.<Map<String, String>>of()) {
                    String rel = r.group(1) + "-" + row.get("dst_type");
                    removeRelation(inv, r.group(1), row);
                    record(p, name, rel + " " + row.get("src_uuid") + " " + row.get("dst_uuid"));
                    if (name.startsWith("INSERT_")) {
                        inv.addRelation(rel, Map.of("src", row.get("src_uuid"),
                                "dst", row.get("dst_uuid"), "relation", typeName(row.get("relation")),
                                "servicetype", Objects.toString(row.get("servicetype"), "NULL")));
                    }
                }
            }
            return key;
        }));
        // Query parameter ids=a,b deletes those objects; else url: removes the relations listed in
        // the cached CSV files and answers the job id as plain text.
        p.route("DELETE", RES + "objects", r -> {
            String ids = r.param("ids");
            if (ids != null) {
                List<String> list = Arrays.stream(ids.split(",")).map(String::trim).toList();
                return Response.json(Map.of("total", inv.delete(r.group(1), list)));
            }
            cached(r.param("url")).values().forEach(rows -> rows.forEach(row -> removeRelation(inv, r.group(1), row)));
            String id = UUID.randomUUID().toString();
            jobs.put(id, Map.of("status", "FINISHED", "result", r.param("url")));
            return Response.text(200, id);
        });
        p.route("GET", "/rest/pmeresmgmt/v1/jobs/([^/]+)", r -> {
            Map<String, String> job = jobs.get(r.group(1));
            return job == null ? Response.json(404, Map.of("error", "no job " + r.group(1))) : Response.json(job);
        });
    }

    /**
     * Runs a job's work at once; it reports the work's result, or FAILED with the error.
     */
    private static Response job(Map<String, Map<String, String>> jobs, Work work) throws IOException {
        String id = UUID.randomUUID().toString();
        try {
            jobs.put(id, Map.of("status", "FINISHED", "result", work.run()));
        } catch (Exception e) {
            jobs.put(id, Map.of("status", "FAILED", "result", String.valueOf(e.getMessage())));
        }
        return Response.json(Map.of("jobID", id));
    }

    private interface Work {
        String run() throws Exception;
    }

    private static void record(PlatformStandIn p, String fileName, String row) {
        OPS.stream().filter(fileName::startsWith).forEach(op -> p.imports.add(op + " " + row));
    }

    private static void removeRelation(InventoryStore inv, String src, Map<String, String> row) {
        inv.removeRelations(src + "-" + row.get("dst_type"),
                rel -> Objects.equals(rel.get("src"), row.get("src_uuid")) && Objects.equals(rel.get("dst"), row.get("dst_uuid")));
    }

    private static String typeName(String code) {
        return code != null && code.matches("\\d") ? RELATION_TYPES.get(Integer.parseInt(code)) : code;
    }

    private static Map<String, Object> filter(Object text) throws IOException {
        return text == null || String.valueOf(text).isBlank() ? Map.of()
                : PlatformStandIn.JSON.readValue(String.valueOf(text), new TypeReference<Map<String, Object>>() {
                });
    }

    /**
     * Caches the CSV file fileName; returns its cache key.
     */
    private static String export(String fileName, Collection<String> header, List<List<Object>> rows) throws IOException {
        Path dir = Files.createTempDirectory("export");
        try {
            try (Writer w = Files.newBufferedWriter(dir.resolve(fileName), StandardCharsets.UTF_8);
                    CSVPrinter out = new CSVPrinter(w, CSVFormat.DEFAULT)) {
                out.printRecord(header);
                out.printRecords(rows);
            }
            return DummyCache.getInstance().set(dir.toString());
        } finally {
            FileUtils.deleteDirectory(dir.toFile());
        }
    }

    /**
     * The rows of each CSV file cached under key, by file name.
     */
    private static Map<String, List<Map<String, String>>> cached(String key) throws IOException {
        Path dir = Paths.get(DummyCache.getInstance().get(key));
        try (Stream<Path> s = Files.list(dir)) {
            Map<String, List<Map<String, String>>> files = new TreeMap<>();
            for (Path f : s.filter(f -> f.toString().endsWith(".csv")).toList()) {
                files.put(f.getFileName().toString(), read(f));
            }
            return files;
        } finally {
            FileUtils.deleteDirectory(dir.toFile());
        }
    }

    private static List<Map<String, String>> read(Path f) throws IOException {
        try (Reader in = Files.newBufferedReader(f, StandardCharsets.UTF_8);
                CSVParser csv = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build().parse(in)) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (CSVRecord rec : csv) {
                rows.add(new LinkedHashMap<>(rec.toMap()));
            }
            return rows;
        }
    }
}
