/*
 * Stand-in for the signage server (the CMS that commands the display devices), which is not ours.
 * It answers the app's calls on 127.0.0.1, ports 80 and 20002, from a data folder:
 *   devices.txt    the device names an operator has set up, one a line
 *   schedule.json  the schedule, the "content" array that the app reads
 *   images/ videos/ videos/thumbnail/ audios/   {program}/{file}, the media the schedule names
 * Devices register by name, an operator approves them (POST /admin/approve/{name}), and only an
 * approved device gets the schedule. Posted log entries are printed and kept (GET /admin/log).
 * Start it with: java stubs/server/signagestub/SignageServer.java stubs/data
 */
package signagestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignageServer {

    private static final String ECOM = "/service/ecom/api/signage/public/";
    private static final String SCHEDULE = "/service/api-1/schedule/public/page";

    private final Path data;
    private final List<String> knownNames;
    private final Map<String, String> registered = new ConcurrentHashMap<>();
    private final Set<String> approved = ConcurrentHashMap.newKeySet();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();

    public SignageServer(Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        this.knownNames = Files.readAllLines(this.data.resolve("devices.txt"), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        new SignageServer(Paths.get(args.length > 0 ? args[0] : "stubs/data")).start(80, 20002);
        System.out.println("Signage server stand-in on 127.0.0.1:80 and :20002");
    }

    public SignageServer start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** The operator's approval of a registered device; false for a name that never registered. */
    public boolean approve(String name) {
        if (!registered.containsKey(name)) {
            return false;
        }
        approved.add(name);
        return true;
    }

    /** The log entries posted so far, each the JSON body as it came. */
    public List<String> log() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST") && path.equals(ECOM + "connectToDevice")) {
                connect(exchange, field(body, "name"), field(body, "deviceId"));
            } else if (method.equals("GET") && path.startsWith(ECOM + "checkIsApproved/")) {
                String[] parts = path.substring((ECOM + "checkIsApproved/").length()).split("/", 2);
                boolean known = parts.length == 2 && isDevice(parts[0], parts[1]);
                send(exchange, known ? 200 : 400, known ? "{\"success\":" + approved.contains(parts[1]) + "}"
                        : "{\"error\":\"unknown device\"}");
            } else if (method.equals("POST") && path.equals(ECOM + "log")) {
                log.add(body);
                System.out.println("log " + body);
                send(exchange, 200, "{\"success\":true}");
            } else if (method.equals("GET") && path.equals(SCHEDULE)) {
                schedule(exchange);
            } else if (method.equals("POST") && path.equals("/service/getTokenByRefreshToken")) {
                String name = form(body).get("refreshToken");
                String deviceId = name == null ? null : registered.get(name);
                send(exchange, 200, deviceId == null ? "{\"error\":\"invalid_grant\"}"
                        : "{\"deviceId\":" + quote(deviceId) + ",\"name\":" + quote(name) + "}");
            } else if (method.equals("POST") && path.startsWith("/admin/approve/")) {
                boolean done = approve(path.substring("/admin/approve/".length()));
                send(exchange, done ? 200 : 404, "{\"success\":" + done + "}");
            } else if (method.equals("GET") && path.equals("/admin/log")) {
                send(exchange, 200, String.join("\n", log));
            } else if (method.equals("GET") && path.matches("/(images|videos|videos/thumbnail|audios)/[^/]+/[^/]+")) {
                Path file = data.resolve(path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    sendBytes(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "{\"error\":\"no such file\"}");
                }
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":" + quote(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }

    private void connect(HttpExchange exchange, String name, String deviceId) throws IOException {
        if (name == null || !knownNames.contains(name)) {
            send(exchange, 200, "{\"error\":\"unknown device name\"}");
            return;
        }
        registered.put(name, String.valueOf(deviceId));
        send(exchange, 200, "{\"success\":{\"deviceId\":" + quote(registered.get(name)) + ",\"name\":" + quote(name) + "}}");
    }

    /**
     * The device's query names an approved device: {"success":{"content":[...]}}. The older call
     * has no query and carries a registered device id as its bearer token: {"content":[...]}.
     */
    private void schedule(HttpExchange exchange) throws IOException {
        String content = new String(Files.readAllBytes(data.resolve("schedule.json")), StandardCharsets.UTF_8).trim();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            Map<String, String> params = form(query);
            String name = params.get("name");
            boolean allowed = isDevice(params.get("deviceId"), name) && approved.contains(name);
            send(exchange, allowed ? 200 : 400, allowed ? "{\"success\":{\"content\":" + content + "}}"
                    : "{\"error\":\"device not approved\"}");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        boolean allowed = registered.containsValue(token);
        send(exchange, allowed ? 200 : 401, allowed ? "{\"content\":" + content + "}" : "{\"error\":\"invalid_token\"}");
    }

    private boolean isDevice(String deviceId, String name) {
        return name != null && deviceId != null && deviceId.equals(registered.get(name));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** A string member of a flat JSON object, unescaped; null when it is missing or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'u' && i + 4 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        sendBytes(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
