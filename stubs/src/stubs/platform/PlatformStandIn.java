// Stand-in for the remote platform services: one loopback HTTP server; each service class registers its routes.
package stubs.platform;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlatformStandIn {

    public static final ObjectMapper JSON = new ObjectMapper();
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformStandIn.class);

    public final InventoryStore inventory = new InventoryStore();
    /** devices behind the protocol proxy by manage ip */
    public final Map<String, ProtocolProxyService.Device> devices = new ConcurrentHashMap<>();
    public final Path dataDir;
    /** the collection scheduler's queues and progress reports */
    public SchedulerService scheduler;
    /** rows the import jobs applied, in order: "INSERT_|UPDATE_|DELETE_ type uuid" or "... relation src dst" */
    public final List<String> imports = new CopyOnWriteArrayList<>();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private PlatformStandIn(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        inventory.load(dataDir.resolve("inventory"));
        // One line per service class.
        InventoryService.register(this);
        IdService.register(this);
        MeRelationService.register(this);
        AccessPointService.register(this);
        PrepareService.register(this);
        ProtocolProxyService.register(this);
        DiscoveryService.register(this);
        SchedulerService.register(this);
        ModelService.register(this);
        InventoryJobService.register(this);
    }

    public static PlatformStandIn start(int port, Path dataDir) throws IOException {
        // Without TCP_NODELAY every small answer waits ~40 ms for the client's delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        PlatformStandIn p = new PlatformStandIn(dataDir);
        p.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        p.executor = Executors.newCachedThreadPool();
        p.server.setExecutor(p.executor);
        p.server.createContext("/", p::dispatch);
        p.server.start();
        LOGGER.info("platform stand-in on {} with data {}", p.baseUrl(), dataDir);
        return p;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The first route registered whose method and pathRegex (the whole path) match answers.
     */
    public void route(String method, String pathRegex, Handler h) {
        routes.add(new Route(method, Pattern.compile(pathRegex), h));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Response rsp;
        try {
            rsp = handle(ex);
        } catch (Exception e) {
            LOGGER.error("{} {} failed", ex.getRequestMethod(), ex.getRequestURI(), e);
            rsp = Response.json(500, Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] out = rsp.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", rsp.contentType);
        ex.sendResponseHeaders(rsp.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Response handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        Map<String, String> query = parseQuery(uri.getRawQuery());
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!r.method.equalsIgnoreCase(method) || !m.matches()) {
                continue;
            }
            List<String> groups = new ArrayList<>();
            for (int i = 1; i <= m.groupCount(); i++) {
                groups.add(m.group(i));
            }
            return r.handler.handle(new Request(method, path, groups, query, headers, body));
        }
        return Response.json(404, Map.of("error", "no route for " + method + " " + path));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * Port from col.rest.url (default 18080), data folder from the first argument (default stubs/data).
     */
    public static void main(String[] args) throws Exception {
        int port = URI.create(System.getProperty("col.rest.url", "http://127.0.0.1:18080")).getPort();
        start(port < 0 ? 18080 : port, Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        new CountDownLatch(1).await();
    }

    @FunctionalInterface
    public interface Handler {
        Response handle(Request req) throws Exception;
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    /**
     * headers are keyed in lower case; groups holds the path regex groups, group 1 first.
     */
    public record Request(String method, String path, List<String> groups, Map<String, String> query,
            Map<String, String> headers, String body) {

        public String group(int i) {
            return groups.get(i - 1);
        }

        public String param(String name) {
            return query.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        public Map<String, Object> jsonBody() throws IOException {
            return body == null || body.isBlank() ? new HashMap<>()
                    : JSON.readValue(body, new TypeReference<Map<String, Object>>() {
                    });
        }
    }

    public record Response(int status, String body, String contentType) {

        public static Response json(Object value) throws IOException {
            return json(200, value);
        }

        public static Response json(int status, Object value) throws IOException {
            return new Response(status, JSON.writeValueAsString(value), "application/json;charset=UTF-8");
        }

        public static Response text(int status, String text) {
            return new Response(status, text, "text/plain;charset=UTF-8");
        }
    }
}
