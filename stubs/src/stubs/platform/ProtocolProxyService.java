// Stand-in for the remote protocol proxy and the devices behind it: SNMP get/walk and the SSH host-key fingerprint.
package stubs.platform;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import stubs.platform.PlatformStandIn.Response;

/**
 * Devices come from {@code <data>/devices/<manage ip>/}: every *.txt holds "OID = value" lines ('#'
 * starts a comment), device.properties the credentials ({@code community}; {@code v3.userName},
 * {@code v3.authType}, {@code v3.authPassword}, {@code v3.privType}, {@code v3.privPassword}; {@code
 * ssh.fingerprint}). SNMP requests are POST {"target": {hostIP, community | userName, ...}, "oids":
 * [..]} and answer {"values": {oid: value}}; 504 for a device that does not answer,
 * 401 for wrong credentials.
 */
public final class ProtocolProxyService {

    private static final String V3 = "v3.";

    private static final List<String> V3_KEYS = List.of("userName", "authType", "authPassword", "privType",
            "privPassword");

    private ProtocolProxyService() {
    }

    /**
     * The OID data of one device; tests may change it while the stand-in runs.
     */
    public static final class Device extends ConcurrentHashMap<String, String> {

        private static final long serialVersionUID = 1L;

        public final Properties credentials = new Properties();
    }

    public static void register(PlatformStandIn p) throws IOException {
        load(p.dataDir.resolve("devices"), p.devices);
        p.route("POST", "/rest/protocolproxy/v1/snmp/(get|walk)", r -> {
            Map<String, Object> body = r.jsonBody();
            @SuppressWarnings("unchecked")
            Map<String, Object> target = (Map<String, Object>) body.getOrDefault("target", Map.of());
            Device device = p.devices.get(String.valueOf(target.get("hostIP")));
            if (device == null) {
                return Response.json(504, Map.of("error", "no answer from " + target.get("hostIP")));
            }
            if (!authorized(device.credentials, target)) {
                return Response.json(401, Map.of("error", "authentication failed"));
            }
            Map<String, String> values = new LinkedHashMap<>();
            for (Object oid : (List<?>) body.getOrDefault("oids", List.of())) {
                String root = String.valueOf(oid);
                if ("get".equals(r.group(1))) {
                    if (device.containsKey(root)) {
                        values.put(root, device.get(root));
                    }
                    continue;
                }
                device.forEach((key, value) -> {
                    if (key.startsWith(root + ".")) {
                        values.put(key, value);
                    }
                });
            }
            return Response.json(Map.of("values", values));
        });
        p.route("GET", "/rest/protocolproxy/v1/ssh/fingerprint", r -> {
            Device device = p.devices.get(r.param("host"));
            String fingerprint = device == null ? null : device.credentials.getProperty("ssh.fingerprint");
            return fingerprint == null ? Response.json(404, Map.of("error", "no host key of " + r.param("host")))
                    : Response.json(Map.of("fingerprint", fingerprint));
        });
    }

    private static boolean authorized(Properties credentials, Map<String, Object> target) {
        if (!target.containsKey("userName")) {
            return target.get("community") != null
                    && Objects.equals(target.get("community"), credentials.getProperty("community"));
        }
        return credentials.getProperty(V3 + "userName") != null && V3_KEYS.stream()
                .allMatch(k -> Objects.equals(Objects.toString(target.get(k), null), credentials.getProperty(V3 + k)));
    }

    private static void load(Path dir, Map<String, Device> devices) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> ips = Files.list(dir)) {
            for (Path folder : ips.filter(Files::isDirectory).toList()) {
                Device device = new Device();
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path f : files.sorted().toList()) {
                        if (f.toString().endsWith(".txt")) {
                            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                                int eq = line.indexOf('=');
                                if (!line.isBlank() && !line.trim().startsWith("#") && eq > 0) {
                                    device.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                                }
                            }
                        } else if (f.getFileName().toString().equals("device.properties")) {
                            try (Reader in = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                                device.credentials.load(in);
                            }
                        }
                    }
                }
                devices.put(folder.getFileName().toString(), device);
            }
        }
    }
}
