// Stand-in for the user's server (and push relay), not the real one: it lets the app's own code run
// end to end on this machine. HTTPS on 127.0.0.1 with a certificate made at start; state in memory;
// buckets, projects, git repositories and apps come from the data folder given at start.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer implements AutoCloseable {
    static final String CODE_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final SecureRandom RANDOM = new SecureRandom();

    /** One paired device: what /pair, /key and /push left behind. */
    static final class Device {
        final String token, id, name;
        volatile String pairKey = "", pairHw = "", key = "", hw = "", p256dh = "", auth = "", relay = "";
        Device(String token, String id, String name) { this.token = token; this.id = id; this.name = name; }
    }

    /** One event of the queue (GET /events). */
    static final class Event {
        final String id;
        final Map<String, Object> json;
        final byte[] image;
        Event(String id, Map<String, Object> json, byte[] image) { this.id = id; this.json = json; this.image = image; }
    }

    final File dataDir;
    final MockWebServer web = new MockWebServer();
    final HeldCertificate cert;
    final String pin, code, base = "/api/phone", user, serverName, nas;
    final long started = System.currentTimeMillis();
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** session value -> token, from POST /session; the code-server API reads it. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final List<Event> events = new CopyOnWriteArrayList<>();
    final AtomicInteger eventSeq = new AtomicInteger();
    final Set<String> relayTokens = ConcurrentHashMap.newKeySet();
    final AtomicInteger relayRegisters = new AtomicInteger();
    final Set<String> tiles = ConcurrentHashMap.newKeySet();
    final CodeServer codeServer;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
        this.cert = new HeldCertificate.Builder().commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
        this.pin = pinOf(cert);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < 10; k++) b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        this.code = b.toString();
        this.user = System.getProperty("user.name", "user");
        this.serverName = "stand-in";
        String host;
        try { host = InetAddress.getLocalHost().getHostName(); } catch (IOException e) { host = "localhost"; }
        this.nas = host;
        this.codeServer = new CodeServer(this);
    }

    public static StandInServer start(File dataDir) throws IOException { return start(dataDir, 0); }

    public static StandInServer start(File dataDir, int port) throws IOException {
        StandInServer s = new StandInServer(dataDir);
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(s.cert).build();
        s.web.useHttps(server.sslSocketFactory(), false);
        s.web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                try { return s.dispatchRequest(r); }
                catch (Exception e) { return json(500, Json.obj("error", String.valueOf(e))); }
            }
        });
        s.web.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    static String pinOf(HeldCertificate c) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(c.certificate().getEncoded());
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---- API for tests ----
    public String address() { return "https://127.0.0.1:" + web.getPort() + "/"; }
    public int port() { return web.getPort(); }
    public String pin() { return pin; }
    public String code() { return code; }
    public String base() { return base; }
    /** The value to set as system property "bucketcode.pushRelay" (PushRelay appends register.php). */
    public String relayUrl() { return address() + "relay/"; }
    public String qrPayload() {
        return "bucketcode://pair?a=" + enc(address()) + "&c=" + pin + "&k=" + code + "&p=BUCKETCODE&b=" + enc(base);
    }
    /** Client-side TLS trusting this server's certificate (for PushRelay's default HttpsURLConnection). */
    public SSLSocketFactory clientSocketFactory() { return clientCerts().sslSocketFactory(); }
    public X509TrustManager clientTrustManager() { return clientCerts().trustManager(); }
    private HandshakeCertificates clientCerts() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
    }
    public void addEvent(String id, String title, String text, int level) { addEvent(id, title, text, level, null, null); }
    /** actions: pairs of title, link; image: bytes served at the event image path, or null. */
    public void addEvent(String id, String title, String text, int level, List<String[]> actions, byte[] image) {
        List<Object> acts = new ArrayList<>();
        if (actions != null) for (String[] a : actions) acts.add(Json.obj("title", a[0], "link", a.length > 1 ? a[1] : ""));
        Map<String, Object> j = Json.obj("id", id, "type", "notice", "ts", (double) (System.currentTimeMillis() / 1000),
                "title", title, "text", text, "level", (double) level, "app", serverName, "actions", acts, "image", image != null);
        events.add(new Event(id, j, image));
    }
    public void addTile(String id) { tiles.add(id); }
    public boolean pushRegistered() { return !relayTokens.isEmpty(); }
    public int relayRegisterCount() { return relayRegisters.get(); }
    public int pairedCount() { return devices.size(); }
    /** Each paired device's key (base64url) and key level as sent: {at /pair, its level, at /key, its level}. */
    public List<String[]> deviceKeys() {
        List<String[]> l = new ArrayList<>();
        for (Device d : devices.values()) l.add(new String[] {d.pairKey, d.pairHw, d.key, d.hw});
        return l;
    }
    public boolean devicePushRegistered() {
        for (Device d : devices.values()) if (!d.p256dh.isEmpty()) return true;
        return false;
    }
    public MockWebServer mockWebServer() { return web; }
    @Override public void close() {
        codeServer.close();
        try { web.shutdown(); } catch (IOException ignored) { }
    }

    // ---- dispatch ----
    MockResponse dispatchRequest(RecordedRequest r) throws Exception {
        HttpUrl url = r.getRequestUrl();
        String path = url.encodedPath();
        String m = r.getMethod();
        if (path.startsWith("/api/v1/") || path.equals("/api/v1")) return codeServer.dispatch(r, url);
        if (path.endsWith("/register.php") && m.equals("POST")) return relayRegister(r);
        if (path.endsWith("/unregister.php") && m.equals("POST")) {
            String t = bearer(r);
            if (t == null || !relayTokens.remove(t)) return json(401, Json.obj("error", "unknown relay token"));
            return json(200, Json.obj("ok", true));
        }
        if (m.equals("GET") && (path.equals("/") || path.equals("/panel"))) {
            if (codeServer.sessionOf(r) == null)
                return new MockResponse().setResponseCode(401).setHeader("Content-Type", "text/html").setBody("<p>no session</p>");
            return panel();
        }
        if (!path.startsWith(base + "/")) return json(404, Json.obj("error", "not found: " + path));
        String p = path.substring(base.length());
        if (p.equals("/pair") && m.equals("POST")) return pair(r);
        Device d = device(r);
        if (p.startsWith("/event-image")) {
            if (d == null) return json(401, Json.obj("error", "unknown token"));
            return eventImage(p.substring("/event-image".length()), url);
        }
        if (!known(p, m)) return json(p.matches("/(pair|status|events|remote|session|key|push|action|unpair|tile)") ? 405 : 404, Json.obj("error", m + " " + p));
        if (d == null) return json(401, Json.obj("error", "unknown token"));
        switch (p) {
            case "/session": {
                String value = token(24);
                sessions.put(value, d.token);
                return json(200, Json.obj("cookie", "bcsession", "session", value, "days", 30.0, "user", user,
                        "addresses", addresses(), "start", "/"));
            }
            case "/status": return json(200, status());
            case "/action": return action(r);
            case "/unpair":
                devices.remove(d.token);
                sessions.values().removeIf(t -> t.equals(d.token));
                return json(200, Json.obj("ok", true));
            // Any paired device gets remote true here; nothing in the request is checked.
            case "/remote": return json(200, Json.obj("ok", true, "remote", true));
            case "/key": {
                Map<String, Object> b = body(r);
                if (b == null) return json(400, Json.obj("reason", "body", "error", "bad body"));
                d.key = str(b.get("key"));
                d.hw = str(b.get("hw"));
                // No "remote" is answered: it would need the signature the app's build checks.
                return json(200, Json.obj("ok", true));
            }
            case "/push": {
                Map<String, Object> b = body(r);
                if (b == null) return json(400, Json.obj("reason", "body", "error", "bad body"));
                d.p256dh = str(b.get("p256dh"));
                d.auth = str(b.get("auth"));
                d.relay = str(b.get("relay"));
                return json(200, Json.obj("ok", true));
            }
            case "/events": return eventsPage(url.queryParameter("after"));
            case "/tile": return tile(r);
            default: return json(404, Json.obj("error", "not found"));
        }
    }

    private static boolean known(String p, String m) {
        switch (p) {
            case "/status": case "/events": case "/remote": return m.equals("GET");
            case "/session": case "/key": case "/push": case "/action": case "/unpair": case "/tile": return m.equals("POST");
            default: return false;
        }
    }

    private MockResponse pair(RecordedRequest r) {
        Map<String, Object> b = body(r);
        if (b == null) return json(400, Json.obj("reason", "body", "error", "the body is not a JSON object"));
        String sent = normalizeCode(str(b.get("code")));
        if (!code.equals(sent)) return json(401, Json.obj("reason", "code", "error", "wrong pairing code"));
        String name = str(b.get("name"));
        Device d = new Device(token(32), token(12), name.isEmpty() ? "phone" : name);
        d.pairKey = str(b.get("key"));
        d.pairHw = str(b.get("hw"));
        devices.put(d.token, d);
        return json(200, Json.obj("token", d.token, "id", serverId(), "user", user, "name", serverName, "nas", nas,
                "product", "BUCKETCODE", "start", "/", "addresses", addresses()));
    }

    /** The server's own id, steady for the run (from the certificate pin). */
    String serverId() { return pin.substring(0, 16); }

    List<Object> addresses() {
        List<Object> l = new ArrayList<>();
        l.add(Json.obj("url", address().replaceAll("/$", ""), "pin", pin));
        return l;
    }

    private MockResponse relayRegister(RecordedRequest r) {
        Map<String, Object> b = body(r);
        if (b == null || str(b.get("fcm")).isEmpty()) return json(400, Json.obj("error", "no fcm"));
        String t = token(24);
        relayTokens.add(t);
        relayRegisters.incrementAndGet();
        return json(200, Json.obj("relay", t));
    }

    /** What the data folder holds now: "N buckets, N projects, N git repositories, N apps". */
    String dataSummary() {
        int[] c = codeServer.counts();
        return c[0] + " buckets, " + c[1] + " projects, " + c[2] + " git repositories, " + c[3] + " apps";
    }

    private Map<String, Object> status() {
        List<Object> items = new ArrayList<>();
        long up = (System.currentTimeMillis() - started) / 1000;
        items.add(Json.obj("id", "server", "title", "Server", "state", "ok", "detail", "up " + up + " s"));
        items.add(Json.obj("id", "devices", "title", "Paired devices", "state", devices.isEmpty() ? "warn" : "ok",
                "detail", devices.size() + " paired"));
        items.add(Json.obj("id", "data", "title", "Data folder", "state", dataDir.isDirectory() ? "ok" : "error",
                "detail", dataSummary()));
        items.add(Json.obj("id", "terminals", "title", "Terminals", "state", "ok", "detail", codeServer.terminalCount() + " running"));
        items.add(Json.obj("id", "events", "title", "Events", "state", "ok", "detail", events.size() + " queued"));
        List<Object> actions = new ArrayList<>();
        actions.add(Json.obj("id", "rescan", "title", "Rescan data folder", "confirm", "Rescan the data folder now?"));
        actions.add(Json.obj("id", "test-event", "title", "Send test event", "confirm", "Queue a test event?"));
        actions.add(Json.obj("id", "clear-events", "title", "Clear events", "confirm", "Drop all queued events?"));
        // The version is a fixed string here, and ts is whole seconds.
        return Json.obj("product", "BUCKETCODE", "version", "0.0-standin", "nas", nas,
                "ts", (double) (System.currentTimeMillis() / 1000), "items", items, "actions", actions);
    }

    private MockResponse action(RecordedRequest r) {
        Map<String, Object> b = body(r);
        if (b == null) return json(400, Json.obj("reason", "body", "error", "bad body"));
        String id = str(b.get("id"));
        switch (id) {
            // Nothing is cached: rescan only counts the data folder again, as every status call
            // already does.
            case "rescan": return json(200, Json.obj("ok", true, "text", "Found " + dataSummary()));
            case "test-event": {
                String eid = "test-" + eventSeq.incrementAndGet();
                addEvent(eid, "Test event", "Queued by the action " + id, 0);
                return json(200, Json.obj("ok", true, "text", "Queued event " + eid));
            }
            case "clear-events": {
                int n = events.size();
                events.clear();
                return json(200, Json.obj("ok", true, "text", "Dropped " + n + " events"));
            }
            default: return json(404, Json.obj("reason", "action", "error", "no action " + id));
        }
    }

    /** Events after the cursor; the cursor is the id of the last event handed out. */
    private MockResponse eventsPage(String after) {
        List<Event> all = new ArrayList<>(events);
        int from = 0;
        if (after != null && !after.isEmpty()) {
            for (int k = 0; k < all.size(); k++) if (all.get(k).id.equals(after)) from = k + 1;
        }
        List<Object> out = new ArrayList<>();
        for (int k = from; k < all.size(); k++) out.add(all.get(k).json);
        Map<String, Object> j = Json.obj("events", out);
        if (!all.isEmpty()) j.put("cursor", all.get(all.size() - 1).id);
        else if (after != null) j.put("cursor", after);
        return json(200, j);
    }

    // The app joins the event id to ".../event-image" with a blank literal, so the id is taken
    // from "?id=", from "/<id>" or from what directly follows.
    private MockResponse eventImage(String rest, HttpUrl url) {
        String id = url.queryParameter("id");
        if (id == null) id = HttpUrl.parse("https://x/" + rest.replaceFirst("^/", "")).pathSegments().get(0);
        for (Event e : events) {
            if (e.id.equals(id) && e.image != null) {
                return new MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png")
                        .setBody(new okio.Buffer().write(e.image));
            }
        }
        return json(404, Json.obj("error", "no image for " + id));
    }

    private MockResponse tile(RecordedRequest r) {
        Map<String, Object> b = body(r);
        if (b == null) return json(400, Json.obj("reason", "body", "error", "bad body"));
        String id = str(b.get("id"));
        File dir = new File(dataDir, "tiles/" + id);
        if (id.isEmpty() || id.contains("/") || !(tiles.contains(id) || dir.exists()))
            return json(404, Json.obj("reason", "tile", "error", "no tile " + id));
        // The cookie value is fresh on each call and the cookies list is always empty; a tile
        // folder counts only by existing, and nothing in it is read.
        return json(200, Json.obj("cookie", "bctile", "value", token(24), "path", "/",
                "expires", (double) (System.currentTimeMillis() / 1000 + 3600), "cookies", new ArrayList<>()));
    }

    /** The web panel the app opens at "start": a page made from the status items. */
    @SuppressWarnings("unchecked")
    private MockResponse panel() {
        StringBuilder b = new StringBuilder("<!doctype html><html><head><meta charset=\"utf-8\"><title>")
                .append(serverName).append("</title></head><body><h1>").append(serverName).append(" on ").append(html(nas)).append("</h1><ul>");
        for (Object o : (List<Object>) status().get("items")) {
            Map<String, Object> i = (Map<String, Object>) o;
            b.append("<li id=\"").append(html(str(i.get("id")))).append("\">").append(html(str(i.get("title")))).append(": ")
                    .append(html(str(i.get("state")))).append(" - ").append(html(str(i.get("detail")))).append("</li>");
        }
        b.append("</ul></body></html>");
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(b.toString());
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    // ---- helpers ----
    Device device(RecordedRequest r) {
        String t = bearer(r);
        return t == null ? null : devices.get(t);
    }

    static String bearer(RecordedRequest r) {
        String h = r.getHeader("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
    }

    /** The body as a JSON object, or null when it is not one. */
    static Map<String, Object> body(RecordedRequest r) {
        try { return Json.object(r.getBody().clone().readString(StandardCharsets.UTF_8)); }
        catch (Exception e) { return null; }
    }

    static String str(Object o) { return o instanceof String ? (String) o : ""; }

    static String normalizeCode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toUpperCase().toCharArray()) {
            // Separators are dropped and look-alike letters folded before the exact match, so
            // "ab-cd o1l" becomes ABCD011.
            if (Character.isWhitespace(c) || c == '-' || c == '_' || c == '.') continue;
            b.append(c == 'O' ? '0' : c == 'I' || c == 'L' ? '1' : c);
        }
        return b.toString();
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String enc(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(Json.write(body));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <data dir> [port]");
            System.exit(2);
        }
        StandInServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        System.out.println(s.qrPayload());
        System.out.println(s.address() + " " + s.pin() + " " + s.code());
        System.out.println("push relay (system property bucketcode.pushRelay): " + s.relayUrl());
        System.out.flush();
        Thread.currentThread().join();
    }
}
