// Stand-in node written for tests; it is NOT the real query-engine server.
// Run: java [jvm opts] D/bin/Node.java <D> <bindAddress>
// Serves /v1/node/state, /v1/announce, /v1/cluster and /v1/info with its own live figures.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Node {
    static final long STALE_MS = 10_000;
    static final long START = System.currentTimeMillis();

    static Path dir;
    static Properties config = new Properties();
    static Properties nodeProps = new Properties();
    static String version, nodeId, selfUri, environment;
    static boolean coordinator, includeCoordinator;
    static PrintWriter log;

    /** uri -> {raw entry JSON, last seen millis} */
    static final Map<String, Object[]> announced = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        dir = Paths.get(args[0]);
        String bind = args.length > 1 ? args[1] : "0.0.0.0";
        load(config, dir.resolve("etc/config.properties"));
        load(nodeProps, dir.resolve("etc/node.properties"));
        Path vf = dir.resolve("VERSION");
        version = Files.exists(vf) ? Files.readString(vf).trim() : "unknown";
        int port = Integer.parseInt(config.getProperty("http-server.http.port", "8080").trim());
        coordinator = Boolean.parseBoolean(config.getProperty("coordinator", "false").trim());
        includeCoordinator = Boolean.parseBoolean(config.getProperty("node-scheduler.include-coordinator", "false").trim());
        nodeId = nodeProps.getProperty("node.id", UUID.randomUUID().toString()).trim();
        environment = nodeProps.getProperty("node.environment", config.getProperty("node.environment", "test")).trim();
        selfUri = "http://" + bind + ":" + port;

        Files.createDirectories(dir.resolve("log"));
        log = new PrintWriter(new FileWriter(dir.resolve("log/server.log").toFile(), true), true);
        log("starting version=" + version + " role=" + role() + " uri=" + selfUri + " id=" + nodeId);

        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 50);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
        server.createContext("/", Node::handle);
        server.start();
        log("listening on " + selfUri);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log("shutting down");
            server.stop(0);
        }));

        if (!coordinator) {
            String discovery = config.getProperty("discovery.uri", "").trim();
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        announce(discovery);
                    } catch (Exception ignored) {
                        // coordinator not up yet
                    }
                    try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                }
            });
            t.setDaemon(true);
            t.start();
        }
        Thread.currentThread().join(); // keep running until killed
    }

    static void load(Properties p, Path f) throws IOException {
        if (Files.exists(f)) try (Reader r = Files.newBufferedReader(f)) { p.load(r); }
    }

    static synchronized void log(String msg) {
        log.println(Instant.now() + " " + msg);
    }

    static String role() { return coordinator ? "coordinator" : "worker"; }

    static double clamp(double d) { return (Double.isNaN(d) || d < 0) ? 0 : Math.min(d, 1); }

    static String num(double d) { return String.format(Locale.ROOT, "%.4f", d); }

    static String selfEntry() {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        // In this stub, the general pool reports the JVM's own heap, with maximum heap as maxBytes
        // and used heap as reservedBytes. A real server reports memory reserved by queries there.
        long used = rt.totalMemory() - rt.freeMemory();
        return "{\"id\":\"" + nodeId + "\""
                + ",\"availableProcessors\":" + rt.availableProcessors()
                + ",\"processCpuLoad\":" + num(clamp(os.getProcessCpuLoad()))
                + ",\"systemCpuLoad\":" + num(clamp(os.getCpuLoad()))
                + ",\"totalNodeMemory\":\"" + os.getTotalMemorySize() + "B\""
                + ",\"state\":\"active\""
                + ",\"role\":\"" + role() + "\""
                + ",\"pools\":{\"general\":{\"maxBytes\":" + max
                + ",\"reservedBytes\":" + used
                + ",\"reservedRevocableBytes\":0"
                + ",\"freeBytes\":" + (max - used) + "}}}";
    }

    /** All entries this node knows: uri -> entry JSON, stale ones marked shutting_down. */
    static Map<String, String> entries() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(selfUri, selfEntry());
        if (coordinator) {
            long now = System.currentTimeMillis();
            new TreeMap<>(announced).forEach((uri, v) -> {
                String json = (String) v[0];
                if (now - (Long) v[1] > STALE_MS) {
                    json = json.replaceFirst("\"state\"\\s*:\\s*\"[a-z_]*\"", "\"state\":\"shutting_down\"");
                }
                m.put(uri, json);
            });
        }
        return m;
    }

    static void announce(String discovery) throws IOException {
        String body = "{\"uri\":\"" + selfUri + "\",\"state\":" + selfEntry() + "}";
        HttpURLConnection c = (HttpURLConnection) new URL(discovery + "/v1/announce").openConnection();
        c.setConnectTimeout(1000);
        c.setReadTimeout(2000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        c.getResponseCode();
        c.getInputStream().readAllBytes();
        c.disconnect();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/v1/node/state")) {
                StringBuilder sb = new StringBuilder("{");
                entries().forEach((uri, json) -> {
                    if (sb.length() > 1) sb.append(',');
                    sb.append('"').append(uri).append("\":").append(json);
                });
                send(ex, 200, "application/json", sb.append('}').toString());
            } else if (path.equals("/v1/announce") && method.equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String uri = str(body, "uri");
                String entry = object(body, "state");
                if (!coordinator || uri == null || entry == null) {
                    send(ex, 400, "text/plain", "bad announce\n");
                    return;
                }
                announced.put(uri, new Object[]{entry, System.currentTimeMillis()});
                log("announce from " + uri);
                send(ex, 202, "text/plain", "ok\n");
            } else if (path.equals("/v1/cluster")) {
                send(ex, 200, "application/json", cluster());
            } else if (path.equals("/v1/info")) {
                send(ex, 200, "application/json", "{\"nodeVersion\":{\"version\":\"" + version + "\"}"
                        + ",\"environment\":\"" + environment + "\""
                        + ",\"coordinator\":" + coordinator
                        + ",\"uptime\":\"" + uptime() + "\"}");
            } else {
                send(ex, 200, "text/plain", "stand-in node " + version + " (" + role() + ")\n");
            }
        } catch (Exception e) {
            log("error: " + e);
            send(ex, 500, "text/plain", "error\n");
        } finally {
            ex.close();
        }
    }

    static String cluster() {
        int coords = 0, workers = 0, n = 0;
        double pcpu = 0, scpu = 0;
        long total = 0, reserved = 0;
        for (Map.Entry<String, String> e : entries().entrySet()) {
            String json = e.getValue();
            if (!"active".equals(str(json, "state"))) continue;
            boolean isCoord = "coordinator".equals(str(json, "role"));
            if (isCoord) coords++;
            if (!isCoord || (e.getKey().equals(selfUri) && includeCoordinator)) workers++;
            n++;
            pcpu += dbl(json, "processCpuLoad");
            scpu += dbl(json, "systemCpuLoad");
            total += (long) dbl(json, "maxBytes");
            reserved += (long) dbl(json, "reservedBytes");
        }
        // The query counts are fixed at 0 because this stub runs no queries, unlike a real
        // coordinator, which reports its live counts.
        return "{\"runningQuerie\":0,\"blockedQueries\":0,\"queuedQueries\":0"
                + ",\"activeCoordinators\":" + coords
                + ",\"activeWorkers\":" + workers
                + ",\"processCpuLoad\":" + num(n == 0 ? 0 : pcpu / n)
                + ",\"systemCpuLoad\":" + num(n == 0 ? 0 : scpu / n)
                + ",\"totalMemory\":" + total
                + ",\"reservedMemory\":" + reserved + "}";
    }

    static String uptime() {
        double s = (System.currentTimeMillis() - START) / 1000.0;
        if (s < 60) return String.format(Locale.ROOT, "%.2fs", s);
        if (s < 3600) return String.format(Locale.ROOT, "%.2fm", s / 60);
        if (s < 86400) return String.format(Locale.ROOT, "%.2fh", s / 3600);
        return String.format(Locale.ROOT, "%.2fd", s / 86400);
    }

    /** First string value of "key" in the JSON text, or null. */
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** First numeric value of "key" in the JSON text, or 0. */
    static double dbl(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    /** Raw text of the object value of "key" (first "key": { ... } with balanced braces), or null. */
    static String object(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find()) return null;
        int start = m.end() - 1, depth = 0;
        boolean inStr = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inStr) {
                if (c == '\\') i++;
                else if (c == '"') inStr = false;
            } else if (c == '"') inStr = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return json.substring(start, i + 1);
        }
        return null;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
