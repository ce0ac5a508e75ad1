// Stand-in for the remote collection scheduler: collector registration, a task queue per collector (seeded from scheduler/tasks.json or by POST) and the reported progress.
package stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.platform.PlatformStandIn.Response;

public final class SchedulerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerService.class);
    private static final String BASE = "/rest/colschdr/v1";

    private final Map<String, Map<String, Object>> collectors = new LinkedHashMap<>();
    private final Map<String, List<Object>> queues = new HashMap<>();
    private final Map<String, List<Object>> progress = new LinkedHashMap<>();
    private int lastId;

    private SchedulerService() {
    }

    public static void register(PlatformStandIn p) throws IOException {
        SchedulerService scheduler = new SchedulerService();
        // {collectorId: [task, ..]}: queued as if POSTed at start.
        Path seed = p.dataDir.resolve("scheduler").resolve("tasks.json");
        if (Files.isRegularFile(seed)) {
            PlatformStandIn.JSON.readValue(seed.toFile(), new TypeReference<Map<String, List<Object>>>() {
            }).forEach(scheduler::queue);
        }
        p.scheduler = scheduler;
        // Body {"type": 0, "scopes": [..]} gets a new id; {"type": 1, "colId": .., "scope": ..} keeps its id.
        p.route("POST", BASE + "/collectors", r -> Response.json(Map.of("colId", scheduler.register(r.jsonBody()))));
        p.route("GET", BASE + "/collectors", r -> Response.json(scheduler.collectors()));
        // Body: one task or a list of tasks (ColTask for a full collector, SubTaskObj for a controller).
        p.route("POST", BASE + "/collectors/([^/]+)/tasks",
                r -> Response.json(Map.of("queued", scheduler.queue(r.group(1), PlatformStandIn.JSON.readValue(r.body(), Object.class)))));
        p.route("GET", BASE + "/collectors/([^/]+)/netasks", r -> {
            List<Object> tasks = scheduler.take(r.group(1));
            return tasks == null ? unknown(r.group(1)) : Response.json(Map.of("neTasks", tasks));
        });
        p.route("GET", BASE + "/collectors/([^/]+)/subtasks", r -> {
            List<Object> tasks = scheduler.take(r.group(1));
            return tasks == null ? unknown(r.group(1)) : Response.json(tasks);
        });
        p.route("POST", BASE + "/tasks/([^/]+)/progress", r -> {
            scheduler.report(r.group(1), r.jsonBody());
            return Response.json(Map.of());
        });
        p.route("GET", BASE + "/tasks/([^/]+)/progress", r -> Response.json(scheduler.progress(r.group(1))));
    }

    /**
     * Registered collectors by id, each with its registration body and the number of tasks queued.
     */
    public synchronized Map<String, Map<String, Object>> collectors() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        collectors.forEach((id, reg) -> {
            Map<String, Object> c = new LinkedHashMap<>(reg);
            c.put("queued", queues.getOrDefault(id, List.of()).size());
            out.put(id, c);
        });
        return out;
    }

    /**
     * Progress reports of a task, oldest first.
     */
    public synchronized List<Object> progress(String taskId) {
        return new ArrayList<>(progress.getOrDefault(taskId, List.of()));
    }

    @SuppressWarnings("unchecked")
    public synchronized int queue(String colId, Object tasks) {
        List<Object> q = queues.computeIfAbsent(colId, k -> new ArrayList<>());
        if (tasks instanceof List) {
            q.addAll((List<Object>) tasks);
        } else {
            q.add(tasks);
        }
        LOGGER.info("scheduler: {} task(s) queued for collector {}", q.size(), colId);
        return q.size();
    }

    private synchronized String register(Map<String, Object> reg) {
        Object given = reg.get("colId");
        String id = given == null ? "col-" + (++lastId) : given.toString();
        reg.put("colId", id);
        collectors.put(id, reg);
        LOGGER.info("scheduler: collector {} registered: {}", id, reg);
        return id;
    }

    /**
     * Hands out the queued tasks once; null for a collector that never registered.
     */
    private synchronized List<Object> take(String colId) {
        if (!collectors.containsKey(colId)) {
            return null;
        }
        List<Object> q = queues.remove(colId);
        if (q != null) {
            LOGGER.info("scheduler: {} task(s) handed to collector {}", q.size(), colId);
        }
        return q == null ? List.of() : q;
    }

    private synchronized void report(String taskId, Map<String, Object> report) {
        progress.computeIfAbsent(taskId, k -> new ArrayList<>()).add(report);
        LOGGER.info("scheduler: progress of task {}: {}", taskId, report);
    }

    private static Response unknown(String colId) throws IOException {
        return Response.json(404, Map.of("error", "collector " + colId + " not registered"));
    }
}
