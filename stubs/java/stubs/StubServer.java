// Stand-in for the servers that cannot be had here: one small HTTP server on 127.0.0.1 that answers
// the app's server names from the request and from the data files under stubs/data/<host>/. It is
// started once per JVM by the tests and by the start command, together with the routing: an https
// handler (URL.setURLStreamHandlerFactory) that sends the hosts below to
// http://127.0.0.1:<port>/<host><path> and leaves every other host to the JDK. The state lives in
// System properties, because Robolectric loads these classes in more than one class loader:
// "stubs.port" is the server's port, "stubs.route.<host>" sends one host to another local port
// (a test's own responder). The IPTV provider is not named by the app: its lists point at
// http://127.0.0.1:<port>/provider/... Served text files get "${base}" replaced by
// http://127.0.0.1:<port>, "${today}" by the current UTC date (yyyyMMdd) and "${epoch:HHmm}" by the
// seconds since 1970 at that UTC time of the current day (HH up to 24).
//  - access.example /license/managed: the managed access server; registers the device and always
//    refuses with status "pending" (also for confirm_device).
//  - license.example /license/{check,trial,request,activate}: the trial/licence server; always refuses
//    (check answers "pending" for a device that has requested its unlock).
//  - updates.example and media.example /vpn/config?device=: a WireGuard profile made for the device.
//  - api.ipify.org: the caller's exit address: the endpoint host of a tunnel that the GoBackend
//    stand-in holds up in this JVM, else the caller's own address.
//  - the provider's player_api.php?action=get_vod_info&vod_id=: the data file provider/vod/<vod_id>.json.
//  - every other path: the data file of that host and path.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StubServer {
    public static final List<String> HOSTS = Arrays.asList("access.example", "license.example", "updates.example",
            "media.example", "guide-host.example", "discovery-host.example", "api.ipify.org");
    static final Pattern EPOCH = Pattern.compile("\\$\\{epoch:(\\d\\d)(\\d\\d)}");
    /** Devices that asked the managed access server, by installation id. */
    static final Set<String> registered = ConcurrentHashMap.newKeySet();
    /** Devices that asked the licence server for their unlock. */
    static final Set<String> requested = ConcurrentHashMap.newKeySet();

    private StubServer() {}

    /** Starts the server and the routing once per JVM; returns the server's port. */
    public static synchronized int start() throws IOException {
        if (System.getProperty("stubs.port") == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
            server.start();
            System.setProperty("stubs.port", String.valueOf(server.getAddress().getPort()));
            final URL jdk = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOSTS.contains(u.getHost())) return new URL(jdk, u.toExternalForm()).openConnection();
                    String port = System.getProperty("stubs.route." + u.getHost(), System.getProperty("stubs.port"));
                    return new URL("http://127.0.0.1:" + port + "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
        }
        return Integer.parseInt(System.getProperty("stubs.port"));
    }

    /** http://127.0.0.1:<port> of the stand-in. */
    public static String base() { return "http://127.0.0.1:" + System.getProperty("stubs.port"); }

    /** The installation id that ManagedAccess.installationId derives from a token. */
    public static String installationId(String token, String app) throws Exception {
        return "managed-" + hex(sha256(token)).substring(0, 40) + "|" + app;
    }

    static byte[] sha256(String text) throws Exception { return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)); }

    static String hex(byte[] bytes) { StringBuilder s = new StringBuilder(); for (byte b : bytes) s.append(String.format("%02x", b & 255)); return s.toString(); }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) { int i = pair.indexOf('='); if (i > 0) out.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8")); }
        return out;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), host = path.substring(1).replaceFirst("/.*$", ""), rest = path.substring(host.length() + 1);
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (host.equals("access.example") && rest.equals("/license/managed")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8)), out = new JSONObject();
                String id = installationId(in.getString("token"), in.getString("app"));
                byte[] mac = sha256("app-mac|" + in.getString("token"));
                mac[0] = (byte) ((mac[0] & 0xfc) | 0x02);
                StringBuilder appMac = new StringBuilder(); for (int i = 0; i < 6; i++) appMac.append(i > 0 ? ":" : "").append(String.format("%02X", mac[i] & 255));
                boolean known = !registered.add(id);
                out.put("status", "pending").put("device", id).put("installation_id", id).put("app_mac", appMac).put("network_mac", in.optString("network_mac"))
                   .put("message", "confirm_device".equals(in.optString("action")) ? "Dieses Gerät ist noch nicht freigegeben und kann nicht bestätigt werden."
                        : known ? "Dieses Gerät wartet auf die Freigabe durch den Anbieter." : "Dieses Gerät wurde angemeldet und wartet auf die Freigabe durch den Anbieter.");
                send(ex, 200, "application/json", out.toString());
            } else if (host.equals("license.example") && rest.startsWith("/license/")) {
                String page = rest.substring(9), device = new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("device");
                if (page.equals("request")) requested.add(device); else if (page.equals("check") && requested.contains(device)) page = "request";
                String status = page.equals("check") ? "none" : page.equals("request") ? "pending" : "invalid";
                String message = page.equals("check") ? "Für dieses Gerät ist keine Berechtigung bekannt." : page.equals("trial") ? "Für dieses Gerät ist keine Probezeit verfügbar."
                        : page.equals("request") ? "Die Freischaltung ist angefragt und noch nicht bestätigt." : "Der Freischaltcode ist ungültig.";
                send(ex, 200, "application/json", new JSONObject().put("status", status).put("message", message).toString());
            } else if ((host.equals("updates.example") || host.equals("media.example")) && rest.equals("/vpn/config")) {
                String device = q.getOrDefault("device", "");
                if (!device.matches("managed-[0-9a-f]{40}\\|.+")) { send(ex, 404, "text/plain", "unknown device"); return; }
                String profile = new String(Files.readAllBytes(new File(data(), "vpn/profile.conf").toPath()), StandardCharsets.UTF_8)
                        .replace("${private_key}", key("vpn-client|" + device)).replace("${public_key}", key("vpn-server|" + device));
                send(ex, 200, "text/plain", profile);
            } else if (host.equals("api.ipify.org")) {
                String endpoint = System.getProperty("stubs.tunnel.endpoint", "");
                send(ex, 200, "text/plain", endpoint.isEmpty() ? ex.getRemoteAddress().getAddress().getHostAddress() : endpoint);
            } else {
                // The provider's player_api.php answers get_vod_info from <dir>/vod/<vod_id>.json, for a caller with credentials.
                boolean api = path.endsWith("/player_api.php") && "get_vod_info".equals(q.get("action")) && !q.getOrDefault("username", "").isEmpty() && !q.getOrDefault("password", "").isEmpty();
                File file = new File(data(), api ? path.substring(1).replaceFirst("[^/]+$", "vod/" + q.get("vod_id") + ".json") : path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(data().getCanonicalPath() + File.separator)) { send(ex, 404, "text/plain", "not found"); return; }
                byte[] content = Files.readAllBytes(file.toPath());
                if (file.getName().matches(".*\\.(m3u8?|xml|json|html|txt)$")) content = EPOCH.matcher(new String(content, StandardCharsets.UTF_8)).replaceAll(m -> String.valueOf(System.currentTimeMillis() / 86_400_000L * 86_400L
                        + Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60)).replace("${base}", base())
                        .replace("${today}", today()).getBytes(StandardCharsets.UTF_8);
                send(ex, 200, URLConnection.guessContentTypeFromName(file.getName()), content);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    static File data() { return new File(System.getProperty("stubs.data", "stubs/data")); }

    static String today() { SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd"); f.setTimeZone(TimeZone.getTimeZone("UTC")); return f.format(new Date()); }

    /** A WireGuard key (32 bytes, base64) derived from a seed. */
    static String key(String seed) throws Exception {
        byte[] k = sha256(seed);
        k[0] &= (byte) 248; k[31] = (byte) ((k[31] & 127) | 64);
        return Base64.getEncoder().encodeToString(k);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException { send(ex, code, type, text.getBytes(StandardCharsets.UTF_8)); }

    static void send(HttpExchange ex, int code, String type, byte[] content) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(content); }
    }
}
