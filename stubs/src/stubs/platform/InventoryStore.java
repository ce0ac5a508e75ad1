// Stand-in for the remote platform inventory: in-memory objects per resource type and relations per name.
package stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Objects are maps keyed by their "id"; relations are maps with at least "src" and "dst". Methods
 * return copies, so callers never see the store change under them.
 */
public class InventoryStore {

    public static final String ID = "id";
    private static final Pattern IN = Pattern.compile("(?i)\\s*([\\w.]+)\\s+in\\s*\\(\\s*:(\\w+)\\s*\\)\\s*");
    private static final Pattern EQ = Pattern.compile("\\s*([\\w.]+)\\s*=\\s*'?:(\\w+)'?\\s*");
    private static final Pattern AND = Pattern.compile("(?i)\\s+and\\s+");

    private final Map<String, Map<String, Map<String, Object>>> objects = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> relations = new LinkedHashMap<>();

    /**
     * Loads every *.json of dir (by file name): {"objects": {type: [..]}, "relations": {name: [..]}}.
     */
    public synchronized void load(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        }
        for (Path f : files) {
            Map<String, Map<String, List<Map<String, Object>>>> seed = PlatformStandIn.JSON.readValue(f.toFile(),
                    new TypeReference<Map<String, Map<String, List<Map<String, Object>>>>>() {
                    });
            seed.getOrDefault("objects", Map.of()).forEach((type, list) -> list.forEach(o -> add(type, o)));
            seed.getOrDefault("relations", Map.of()).forEach((name, list) -> list.forEach(r -> addRelation(name, r)));
        }
    }

    /**
     * Stores a copy without null fields; an object without id gets a new one. Replaces an object
     * with the same id.
     */
    public synchronized Map<String, Object> add(String type, Map<String, Object> obj) {
        Map<String, Object> copy = new LinkedHashMap<>();
        obj.forEach((k, v) -> {
            if (v != null) {
                copy.put(k, v);
            }
        });
        copy.putIfAbsent(ID, UUID.randomUUID().toString());
        copy.put(ID, String.valueOf(copy.get(ID)));
        objects.computeIfAbsent(type, t -> new LinkedHashMap<>()).put((String) copy.get(ID), copy);
        return new LinkedHashMap<>(copy);
    }

    /**
     * Merges the non-null fields into the stored object with the same id; false if there is none.
     */
    public synchronized boolean update(String type, Map<String, Object> fields) {
        Map<String, Object> stored = objects.getOrDefault(type, Map.of()).get(String.valueOf(fields.get(ID)));
        if (stored == null) {
            return false;
        }
        fields.forEach((k, v) -> {
            if (v != null && !ID.equals(k)) {
                stored.put(k, v);
            }
        });
        return true;
    }

    public synchronized int delete(String type, Collection<String> ids) {
        Map<String, Map<String, Object>> byId = objects.getOrDefault(type, new LinkedHashMap<>());
        int n = 0;
        for (String id : ids) {
            n += byId.remove(id) == null ? 0 : 1;
        }
        return n;
    }

    public synchronized Map<String, Object> get(String type, String id) {
        Map<String, Object> o = objects.getOrDefault(type, Map.of()).get(id);
        return o == null ? null : new LinkedHashMap<>(o);
    }

    public synchronized List<Map<String, Object>> list(String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        objects.getOrDefault(type, Map.of()).values().forEach(o -> out.add(new LinkedHashMap<>(o)));
        return out;
    }

    public synchronized void addRelation(String name, Map<String, Object> rel) {
        relations.computeIfAbsent(name, n -> new ArrayList<>()).add(new LinkedHashMap<>(rel));
    }

    public synchronized int removeRelations(String name, Predicate<Map<String, Object>> which) {
        List<Map<String, Object>> list = relations.getOrDefault(name, new ArrayList<>());
        int before = list.size();
        list.removeIf(which);
        return before - list.size();
    }

    public synchronized List<Map<String, Object>> relations(String name) {
        List<Map<String, Object>> out = new ArrayList<>();
        relations.getOrDefault(name, List.of()).forEach(r -> out.add(new LinkedHashMap<>(r)));
        return out;
    }

    /**
     * Objects of type that pass filterDsc (may be null) with the given parameter values.
     */
    public List<Map<String, Object>> find(String type, String filterDsc, Map<String, Object> data) {
        List<Map<String, Object>> out = list(type);
        out.removeIf(o -> !matches(o, filterDsc, data));
        return out;
    }

    /**
     * The GET query: fields, filter, joinAttr, pagenum (0-based), pagesize. Returns the paged
     * response {total, pageSize, totalPageNum, currentPage, objects}.
     */
    public Map<String, Object> query(String type, Map<String, String> params) throws IOException {
        JsonNode filter = readJson(params.get("filter"));
        List<Map<String, Object>> found = find(type, text(filter, "filterDsc"), filterData(filter));
        List<String> aliases = new ArrayList<>();
        JsonNode joins = readJson(params.get("joinAttr"));
        if (joins != null) {
            for (JsonNode join : joins) {
                found = join(found, join, aliases);
            }
        }
        int total = found.size();
        int pageNum = Math.max(parseInt(params.get("pagenum"), 0), 0);
        int pageSize = parseInt(params.get("pagesize"), 0);
        if (pageSize <= 0) {
            pageSize = Math.max(total, 1);
        }
        int from = (int) Math.min((long) pageNum * pageSize, total);
        List<Map<String, Object>> page = new ArrayList<>();
        for (Map<String, Object> o : found.subList(from, Math.min(from + pageSize, total))) {
            page.add(select(o, params.get("fields"), aliases));
        }
        Map<String, Object> rsp = new LinkedHashMap<>();
        rsp.put("total", total);
        rsp.put("pageSize", pageSize);
        rsp.put("totalPageNum", (total + pageSize - 1) / pageSize);
        rsp.put("currentPage", pageNum);
        rsp.put("objects", page);
        return rsp;
    }

    /**
     * Keeps the listed fields that the object has (under the listed name) and the extra keys. No
     * list, or "all", keeps every field. "uuid" names the id, which is kept only when listed.
     */
    public static Map<String, Object> select(Map<String, Object> obj, String fields, Collection<String> extra) {
        if (fields == null || fields.isBlank() || "all".equalsIgnoreCase(fields.trim())) {
            return obj;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields.split(",")) {
            String name = f.trim();
            Object v = field(obj, name);
            boolean isId = ID.equals(name) || "uuid".equalsIgnoreCase(name) && Objects.equals(v, obj.get(ID));
            if (isId) {
                out.put(ID, obj.get(ID));
            } else if (v != null) {
                out.put(name, v);
            }
        }
        for (String k : extra) {
            if (obj.containsKey(k)) {
                out.put(k, obj.get(k));
            }
        }
        return out;
    }

    /**
     * The value of a field; "uuid" falls back to the id.
     */
    private static Object field(Map<String, Object> obj, String name) {
        Object v = obj.get(name);
        return v == null && "uuid".equalsIgnoreCase(name) ? obj.get(ID) : v;
    }

    /**
     * filterDsc: clauses "a in (:p)" or "a=':p'" joined by "and"; p is a value or a list of values,
     * compared as text. A null or blank filter matches everything.
     */
    public static boolean matches(Map<String, Object> obj, String filterDsc, Map<String, Object> data) {
        if (filterDsc == null || filterDsc.isBlank()) {
            return true;
        }
        for (String clause : AND.split(filterDsc.trim())) {
            Matcher m = IN.matcher(clause);
            if (!m.matches()) {
                m = EQ.matcher(clause);
            }
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter clause: " + clause);
            }
            if (data == null || !data.containsKey(m.group(2))) {
                throw new IllegalArgumentException("no value for :" + m.group(2));
            }
            Object actual = field(obj, m.group(1));
            Object wanted = data.get(m.group(2));
            Collection<?> values = wanted instanceof Collection ? (Collection<?>) wanted : List.of(String.valueOf(wanted));
            if (actual == null || values.stream().noneMatch(v -> String.valueOf(v).equals(String.valueOf(actual)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each object the refRes objects whose refKey equals its attr (and that pass the join's
     * filter); with a filter, objects without such a partner are dropped. The first partner's
     * refAttr fields are copied under their aliases.
     */
    private List<Map<String, Object>> join(List<Map<String, Object>> in, JsonNode join, List<String> aliases)
            throws IOException {
        String filterDsc = text(join, "filterDsc");
        List<Map<String, Object>> refs = find(text(join, "refRes"), filterDsc, filterData(join));
        Map<String, String> refAttr = new LinkedHashMap<>();
        JsonNode ra = readJson(text(join, "refAttr"));
        if (ra != null) {
            ra.properties().forEach(e -> refAttr.put(e.getKey(), e.getValue().asText()));
        }
        aliases.addAll(refAttr.values());
        String attr = text(join, "attr");
        String refKey = text(join, "refKey");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> o : in) {
            Object key = field(o, attr);
            Map<String, Object> ref = key == null ? null : refs.stream()
                    .filter(r -> String.valueOf(key).equals(String.valueOf(field(r, refKey)))).findFirst().orElse(null);
            if (ref == null && filterDsc != null && !filterDsc.isBlank()) {
                continue;
            }
            if (ref != null) {
                refAttr.forEach((show, alias) -> {
                    if (field(ref, show) != null) {
                        o.put(alias, field(ref, show));
                    }
                });
            }
            out.add(o);
        }
        return out;
    }

    /**
     * filterData is a JSON text holding the parameters (an object is accepted too).
     */
    private static Map<String, Object> filterData(JsonNode node) throws IOException {
        JsonNode d = node == null ? null : node.get("filterData");
        if (d == null || d.isNull()) {
            return Map.of();
        }
        if (d.isTextual()) {
            d = readJson(d.asText());
        }
        return d == null ? Map.of() : PlatformStandIn.JSON.convertValue(d, new TypeReference<Map<String, Object>>() {
        });
    }

    private static JsonNode readJson(String s) throws IOException {
        return s == null || s.isBlank() ? null : PlatformStandIn.JSON.readTree(s);
    }

    private static String text(JsonNode node, String key) {
        JsonNode v = node == null ? null : node.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }

    private static int parseInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
