/*
 * Stand-in servers for the three that the app calls and this host cannot reach, JDK only:
 *  - the account API on https://api.example/ (what VpnApiService declares: login, register,
 *    servers, connect, disconnect), keeping its accounts and connections in memory and its
 *    servers in stubs/servers.jsonl;
 *  - the purchase verify URL https://api.example/iap/google/verify, a billing stand-in: it answers
 *    unpaid (not VIP, no active state) to every request;
 *  - the node server on https://www.nodeserver.example/, serving the nodes in stubs/nodes.jsonl.
 * Both names reach this machine (127.0.0.1:443) through stubs/hosts, and the Host header tells
 * them apart; stubs/api.example.p12 is the HTTPS key for both and the JVM's trust. Start it as
 * the README says.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** How many accounts one device (imei) may register before the API answers can_not_reg. */
    static final int ACCOUNTS_PER_DEVICE = 3;

    private record Account(long id, String password, long vipUntil) {}

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> accountsPerDevice = new ConcurrentHashMap<>();
    private final Map<String, String> connections = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);
    private final List<String> servers;
    private final List<String> nodes;
    private final HttpsServer server;

    private StubServers(Path dataDir) throws Exception {
        servers = lines(dataDir.resolve("servers.jsonl"));
        nodes = lines(dataDir.resolve("nodes.jsonl"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(dataDir)));
        server.createContext("/", ex -> {
            if (String.valueOf(ex.getRequestHeaders().getFirst("Host")).startsWith("www.nodeserver.example")) {
                node(ex);
            } else {
                account(ex);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server for both names on 127.0.0.1, port 443, with the data and key in dataDir. */
    public static StubServers start(Path dataDir) throws Exception {
        return new StubServers(dataDir);
    }

    /** The TLS context holding the key pair for both names from dataDir/api.example.p12. */
    public static SSLContext tls(Path dataDir) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("api.example.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs"));
        System.out.println("stub servers: account API https://api.example/ (127.0.0.1:443), node server https://www.nodeserver.example/ (127.0.0.1:443)");
    }

    private void account(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        boolean signedIn = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
        if (path.equals("/login")) {
            Account account = accounts.get(String.valueOf(field(body, "username")));
            if (account == null || !account.password.equals(field(body, "password"))) {
                reply(ex, 200, "{\"data\":[]}");
            } else {
                String vipTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(account.vipUntil));
                String isVip = account.vipUntil > System.currentTimeMillis() ? "1" : "0";
                reply(ex, 200, "{\"data\":[{\"id\":" + account.id + ",\"username\":" + quote(field(body, "username"))
                        + ",\"is_vip\":\"" + isVip + "\",\"vip_time\":\"" + vipTime + "\"}]}");
            }
        } else if (path.equals("/register")) {
            reply(ex, 200, register(field(body, "username"), field(body, "password"), String.valueOf(field(body, "imei"))));
        } else if (path.equals("/iap/google/verify")) {
            System.out.println("verify request: " + body);
            reply(ex, 200, "{\"isVip\":false,\"state\":\"\",\"vip_time\":\"\"}");
        } else if (!signedIn) {
            reply(ex, 401, "{\"success\":false,\"message\":\"not signed in\"}");
        } else if (path.equals("/servers")) {
            reply(ex, 200, "{\"success\":true,\"message\":\"ok\",\"servers\":[" + String.join(",", servers) + "]}");
        } else if (path.equals("/connect")) {
            String serverId = field(body, "server_id");
            if (servers.stream().noneMatch(s -> serverId != null && serverId.equals(field(s, "id")))) {
                reply(ex, 200, "{\"success\":false,\"message\":\"unknown server\"}");
                return;
            }
            String connectionId = "conn-" + nextId.incrementAndGet();
            connections.put(connectionId, serverId);
            reply(ex, 200, "{\"success\":true,\"message\":\"connected\",\"connection_id\":\"" + connectionId + "\"}");
        } else if (path.startsWith("/disconnect/")) {
            String connectionId = path.substring("/disconnect/".length());
            if (connections.remove(connectionId) == null) {
                reply(ex, 404, "{\"success\":false,\"message\":\"unknown connection\"}");
            } else {
                reply(ex, 200, "{\"success\":true,\"message\":\"disconnected\",\"connection_id\":\"" + connectionId + "\"}");
            }
        } else {
            reply(ex, 404, "{\"success\":false,\"message\":\"not found\"}");
        }
    }

    /** Plain-text reply: the new user id, user_exists, or can_not_reg. */
    private synchronized String register(String username, String password, String imei) {
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            return "can_not_reg";
        }
        if (accounts.containsKey(username)) {
            return "user_exists";
        }
        if (accountsPerDevice.getOrDefault(imei, 0) >= ACCOUNTS_PER_DEVICE) {
            return "can_not_reg";
        }
        long id = nextId.incrementAndGet();
        // A new account gets one day of VIP, as the app records it.
        accounts.put(username, new Account(id, password, System.currentTimeMillis() + 86_400_000L));
        accountsPerDevice.merge(imei, 1, Integer::sum);
        return String.valueOf(id);
    }

    private void node(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = body(ex);
        switch (path) {
            case "/vpn_get_node_strong2" -> reply(ex, 200, page(nodes, number(field(body, "node_start_count")), number(field(body, "node_count"))));
            case "/vpn_search_ip_node2" -> {
                Map<String, String> form = query(body);
                String country = form.getOrDefault("guojia", "");
                List<String> found = nodes.stream().filter(n -> country.equals(field(n, "guojia"))).toList();
                reply(ex, 200, page(found, 0, number(form.get("node_count"))));
            }
            case "/vpn_get_all_node_count" -> reply(ex, 200, String.valueOf(nodes.size()));
            case "/nodes" -> {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                reply(ex, 200, page(nodes, number(q.get("node_start_count")), number(q.get("node_count"))));
            }
            default -> reply(ex, 404, "not found");
        }
    }

    private static String page(List<String> list, int start, int count) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = Math.min(from + Math.max(count, 0), list.size());
        return "[" + String.join(",", list.subList(from, to)) + "]";
    }

    /** A string or number field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        return m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
    }

    private static Map<String, String> query(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null) {
            return out;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static List<String> lines(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                out.add(line.trim());
            }
        }
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") || text.startsWith("[") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
