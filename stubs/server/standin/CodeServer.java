// Stand-in for the user's server, not the real one: the code-server API under /api/v1 (session
// cookie + CSRF, envs, AI tools, terminals running a real `sh`, buckets, projects, git
// repositories read with `git`, apps and build jobs). Everything follows the data folder and the
// requests; state is kept in memory.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Answers requests after dropping the first two path segments, refusing any request without a
 * Cookie session mapped to a paired device, and any request other than GET or HEAD whose
 * X-CSRF-Token differs from the token that GET auth/me creates for that session. Buckets,
 * projects, apps and environments are read from data-folder subfolders on each call, and a ".."
 * path segment is refused. Terminals run a process on a daemon thread that converts its output to
 * CR LF, keeps a trimmed history and sends it to attached web sockets. A build is refused while
 * the app's last build is queued or running.
 */
final class CodeServer {
    static final int MAX_TERMINALS = 8;
    /** AI tools the environments are asked about; "installed" follows this machine's PATH. */
    static final String[] AI_TOOLS = {"claude", "codex", "gemini", "aider"};

    final StandInServer s;
    final Map<String, String> csrf = new ConcurrentHashMap<>();
    final Map<String, Terminal> terminals = new ConcurrentHashMap<>();
    final Map<String, Job> jobs = new ConcurrentHashMap<>();
    final Map<String, String> lastJobOfApp = new ConcurrentHashMap<>();
    final List<Map<String, Object>> conversations = new CopyOnWriteArrayList<>();
    final AtomicInteger seq = new AtomicInteger();
    final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-ping");
        t.setDaemon(true);
        return t;
    });

    CodeServer(StandInServer s) {
        this.s = s;
        pinger.scheduleAtFixedRate(() -> {
            for (Terminal t : terminals.values()) for (WebSocket w : t.sockets) w.send("{\"t\":\"ping\"}");
        }, 20, 20, TimeUnit.SECONDS);
    }

    static MockResponse error(int code, String errCode, String message) {
        return StandInServer.json(code, Json.obj("error", Json.obj("code", errCode, "message", message)));
    }

    static String now() { return Instant.now().toString(); }

    // ---- routing ----
    MockResponse dispatch(RecordedRequest r, HttpUrl url) throws Exception {
        List<String> seg = new ArrayList<>(url.pathSegments());
        seg = seg.subList(2, seg.size()); // drop "api", "v1"
        if (!seg.isEmpty() && seg.get(seg.size() - 1).isEmpty()) seg = seg.subList(0, seg.size() - 1);
        String m = r.getMethod();
        String session = sessionOf(r);
        if (session == null) return error(401, "unauthenticated", "no valid session");
        if (seg.equals(List.of("auth", "me")) && m.equals("GET")) {
            String role = "admin";
            File roleFile = new File(s.dataDir, "role");
            if (roleFile.isFile()) role = read(roleFile).trim();
            return StandInServer.json(200, Json.obj("user", Json.obj("name", s.user, "role", role),
                    "csrf", csrf.computeIfAbsent(session, k -> StandInServer.token(18))));
        }
        if (!m.equals("GET") && !m.equals("HEAD")) {
            String sent = r.getHeader("X-CSRF-Token");
            String want = csrf.get(session);
            if (want == null || !want.equals(sent)) return error(403, "csrf", "missing or wrong CSRF token");
        }
        String a = seg.isEmpty() ? "" : seg.get(0);
        int n = seg.size();
        switch (a) {
            case "envs":
                if (n == 1 && m.equals("GET")) return StandInServer.json(200, Json.obj("envs", envs()));
                if (n >= 3 && seg.get(2).equals("ai") && m.equals("GET")) {
                    if (!envNames().contains(seg.get(1))) return error(404, "not_found", "no environment " + seg.get(1));
                    if (n == 3) return StandInServer.json(200, ai());
                    if (n == 5 && seg.get(4).equals("conversations")) return conversations(seg.get(3), url.queryParameter("dir"));
                }
                break;
            case "terminals":
                if (n == 1 && m.equals("GET")) {
                    List<Object> l = new ArrayList<>();
                    for (Terminal t : terminals.values()) l.add(t.json());
                    return StandInServer.json(200, Json.obj("sessions", l, "max", (double) MAX_TERMINALS));
                }
                if (n == 1 && m.equals("POST")) return startTerminal(StandInServer.body(r));
                if (n >= 2) {
                    Terminal t = terminals.get(seg.get(1));
                    if (t == null) return error(404, "not_found", "no terminal " + seg.get(1));
                    if (n == 2 && m.equals("GET")) return StandInServer.json(200, t.json());
                    if (n == 3 && seg.get(2).equals("stop") && m.equals("POST")) { t.stop(); return StandInServer.json(200, t.json()); }
                    if (n == 3 && seg.get(2).equals("attach") && m.equals("GET")) return new MockResponse().withWebSocketUpgrade(t.listener());
                }
                break;
            case "svn":
                if (n == 2 && seg.get(1).equals("repos") && m.equals("GET")) {
                    List<Object> l = new ArrayList<>();
                    for (String b : names("buckets")) l.add(Json.obj("name", b, "kind", "bucket", "right", "rw"));
                    return StandInServer.json(200, Json.obj("repos", l));
                }
                if (n == 5 && seg.get(1).equals("repos") && seg.get(2).equals("bucket") && m.equals("GET")) {
                    File root = new File(new File(s.dataDir, "buckets"), seg.get(3));
                    if (!validName(seg.get(3)) || !root.isDirectory()) return error(404, "not_found", "no bucket " + seg.get(3));
                    String path = orEmpty(url.queryParameter("path"));
                    File f = resolve(root, path);
                    if (f == null || !f.exists()) return error(404, "not_found", "no such path " + path);
                    if (seg.get(4).equals("tree")) return StandInServer.json(200, Json.obj("entries", listDir(f, path, true), "truncated", false));
                    if (seg.get(4).equals("cat")) return cat(f, path);
                }
                break;
            case "projects":
                if (n == 1 && m.equals("GET")) {
                    List<Object> l = new ArrayList<>();
                    for (String p : names("projects")) l.add(Json.obj("name", p, "kind", projectKind(new File(new File(s.dataDir, "projects"), p))));
                    return StandInServer.json(200, Json.obj("projects", l));
                }
                if (n >= 3 && seg.get(2).equals("files") && m.equals("GET")) {
                    File root = new File(new File(s.dataDir, "projects"), seg.get(1));
                    if (!validName(seg.get(1)) || !root.isDirectory()) return error(404, "not_found", "no project " + seg.get(1));
                    if (n == 3) {
                        String path = orEmpty(url.queryParameter("path"));
                        File f = resolve(root, path);
                        if (f == null || !f.isDirectory()) return error(404, "not_found", "no folder " + path);
                        List<Object> entries = listDir(f, path, false);
                        boolean truncated = entries.size() > 1000;
                        if (truncated) entries = entries.subList(0, 1000);
                        return StandInServer.json(200, Json.obj("entries", entries, "truncated", truncated));
                    }
                    String path = String.join("/", seg.subList(3, n));
                    File f = resolve(root, path);
                    if (f == null || !f.isFile()) return error(404, "not_found", "no file " + path);
                    byte[] b = Files.readAllBytes(f.toPath());
                    return StandInServer.json(200, Json.obj("path", path, "size", (double) b.length,
                            "text", new String(b, StandardCharsets.UTF_8)));
                }
                break;
            case "git":
                if (n >= 2 && seg.get(1).equals("repos") && m.equals("GET")) return Git.route(this, seg, url);
                break;
            case "apps":
                if (n == 1 && m.equals("GET")) return StandInServer.json(200, Json.obj("apps", apps()));
                if (n == 3 && seg.get(2).equals("build") && m.equals("POST")) return build(seg.get(1));
                break;
            case "jobs":
                if (n == 2 && m.equals("GET")) {
                    Job j = jobs.get(seg.get(1));
                    if (j == null) return error(404, "not_found", "no job " + seg.get(1));
                    return StandInServer.json(200, Json.obj("job", j.json(), "log_tail", j.tail()));
                }
                break;
            default:
        }
        return error(404, "not_found", m + " " + url.encodedPath());
    }

    /** The session value from the Cookie header ("bcsession=..."), when it belongs to a paired device. */
    String sessionOf(RecordedRequest r) {
        String h = r.getHeader("Cookie");
        if (h == null) return null;
        for (String part : h.split(";")) {
            String p = part.trim();
            if (!p.startsWith("bcsession=")) continue;
            String v = p.substring("bcsession=".length());
            String token = s.sessions.get(v);
            if (token != null && s.devices.containsKey(token)) return v;
        }
        return null;
    }

    // ---- data folder ----
    static boolean validName(String n) { return !n.isEmpty() && !n.equals(".") && !n.equals("..") && !n.contains("/"); }

    static String orEmpty(String v) { return v == null ? "" : v; }

    List<String> names(String dir) {
        String[] l = new File(s.dataDir, dir).list();
        List<String> out = new ArrayList<>();
        if (l != null) for (String x : l) if (new File(new File(s.dataDir, dir), x).isDirectory() && !x.startsWith(".")) out.add(x);
        out.sort(null);
        return out;
    }

    /** root + a relative path ("", "/", "a/b"), or null when it would leave root. */
    static File resolve(File root, String path) {
        File f = root;
        for (String p : path.split("/")) {
            if (p.isEmpty() || p.equals(".")) continue;
            if (p.equals("..")) return null;
            f = new File(f, p);
        }
        return f;
    }

    static List<Object> listDir(File dir, String path, boolean withAuthor) {
        List<Object> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return out;
        Arrays.sort(files, (x, y) -> x.isDirectory() != y.isDirectory() ? (x.isDirectory() ? -1 : 1) : x.getName().compareTo(y.getName()));
        String prefix = path.replaceAll("/+$", "");
        for (File f : files) {
            String entryPath = prefix.isEmpty() && !path.startsWith("/") ? f.getName() : prefix + "/" + f.getName();
            Map<String, Object> e = Json.obj("name", f.getName(), "path", entryPath,
                    "kind", f.isDirectory() ? "dir" : "file", "size", (double) (f.isDirectory() ? 0 : f.length()));
            if (withAuthor) {
                String owner = "";
                try { owner = Files.getOwner(f.toPath()).getName(); } catch (Exception ignored) { }
                e.put("author", owner);
                e.put("date", Instant.ofEpochMilli(f.lastModified()).toString());
            }
            out.add(e);
        }
        return out;
    }

    static MockResponse cat(File f, String path) throws IOException {
        if (!f.isFile()) return error(400, "not_file", path + " is a folder");
        String type = URLConnection.guessContentTypeFromName(f.getName());
        byte[] b = Files.readAllBytes(f.toPath());
        if (type == null) type = isText(b) ? "text/plain; charset=utf-8" : "application/octet-stream";
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type).setBody(new Buffer().write(b));
    }

    static boolean isText(byte[] b) {
        for (int k = 0; k < Math.min(b.length, 8000); k++) if (b[k] == 0) return false;
        return true;
    }

    static String projectKind(File p) {
        if (new File(p, "pom.xml").exists()) return "maven";
        if (new File(p, "build.gradle").exists() || new File(p, "build.gradle.kts").exists()) return "gradle";
        if (new File(p, "package.json").exists()) return "node";
        if (new File(p, "go.mod").exists()) return "go";
        if (new File(p, "Cargo.toml").exists()) return "rust";
        if (new File(p, ".git").exists()) return "git";
        return "";
    }

    static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    int[] counts() {
        int git = 0;
        for (String o : names("git")) git += names("git/" + o).size();
        return new int[] {names("buckets").size(), names("projects").size(), git, names("apps").size()};
    }

    // ---- environments and AI tools ----
    List<String> envNames() {
        List<String> n = names("envs");
        if (n.isEmpty()) n.add("host");
        return n;
    }

    List<Object> envs() throws IOException {
        List<Object> l = new ArrayList<>();
        for (String n : envNames()) {
            File from = new File(new File(s.dataDir, "envs"), n + "/from");
            l.add(Json.obj("name", n, "from", from.isFile() ? read(from).trim()
                    : System.getProperty("os.name") + " " + System.getProperty("os.version"), "arch", System.getProperty("os.arch")));
        }
        return l;
    }

    static String onPath(String tool) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String d : path.split(File.pathSeparator)) {
            File f = new File(d, tool);
            if (f.isFile() && f.canExecute()) return f.getPath();
        }
        return null;
    }

    Map<String, Object> ai() {
        List<Object> tools = new ArrayList<>();
        for (String t : AI_TOOLS) tools.add(Json.obj("id", t, "title", t, "installed", onPath(t) != null, "version", ""));
        List<Object> folders = new ArrayList<>();
        folders.add("/projects");
        for (String p : names("projects")) folders.add("/projects/" + p);
        return Json.obj("tools", tools, "folders", folders);
    }

    MockResponse conversations(String tool, String dir) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : conversations)
            if (c.get("tool").equals(tool) && (dir == null || c.get("dir").equals(dir))) l.add(c);
        return StandInServer.json(200, Json.obj("conversations", l));
    }

    /** A terminal folder: "/projects/..." lives in the data folder; "", "/root" and unknown folders are the data folder. */
    File terminalDir(String dir) {
        if (dir.equals("/projects") || dir.startsWith("/projects/")) return resolve(s.dataDir, dir);
        File f = new File(dir);
        return !dir.isEmpty() && !dir.equals("/root") && f.isDirectory() ? f : s.dataDir;
    }

    // ---- terminals ----
    MockResponse startTerminal(Map<String, Object> b) throws IOException {
        if (b == null) return error(400, "bad_request", "the body is not a JSON object");
        String env = StandInServer.str(b.get("env")), tool = StandInServer.str(b.get("tool")),
                dir = StandInServer.str(b.get("dir")), resume = StandInServer.str(b.get("resume"));
        if (tool.isEmpty()) tool = "shell";
        if (!env.isEmpty() && !envNames().contains(env)) return error(404, "not_found", "no environment " + env);
        if (terminalCount() >= MAX_TERMINALS) return error(409, "limit", "at most " + MAX_TERMINALS + " terminals run at once");
        File wd = terminalDir(dir);
        if (wd == null || !wd.isDirectory()) return error(400, "bad_dir", "no folder " + dir);
        List<String> cmd = new ArrayList<>();
        if (tool.equals("shell")) { cmd.add("sh"); cmd.add("-i"); }
        else {
            String exe = onPath(tool);
            if (exe == null) return error(400, "tool_missing", tool + " is not installed");
            cmd.add(exe);
        }
        Terminal t = new Terminal("t" + seq.incrementAndGet(), env.isEmpty() ? envNames().get(0) : env, tool, dir, resume);
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(wd).redirectErrorStream(true);
        pb.environment().put("PS1", "$ ");
        pb.environment().put("TERM", "dumb");
        t.start(pb);
        terminals.put(t.id, t);
        if (!tool.equals("shell")) {
            conversations.add(Json.obj("id", resume.isEmpty() ? "c" + t.id : resume, "tool", tool, "dir", dir,
                    "title", tool + " in " + (dir.isEmpty() ? "~" : dir), "prompt", "", "updated", now(), "turns", 0.0));
        }
        return StandInServer.json(200, t.json());
    }

    int terminalCount() { return (int) terminals.values().stream().filter(t -> t.running).count(); }

    final class Terminal {
        final String id, env, tool, dir, resume, started = now();
        final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
        final ByteArrayOutputStream history = new ByteArrayOutputStream();
        volatile boolean running = true;
        volatile String ended = "", signal = "";
        volatile Integer exitCode;
        Process process;
        Thread reader;

        Terminal(String id, String env, String tool, String dir, String resume) {
            this.id = id; this.env = env; this.tool = tool; this.dir = dir; this.resume = resume;
        }

        void start(ProcessBuilder pb) throws IOException {
            process = pb.start();
            reader = new Thread(this::pump, "standin-term-" + id);
            reader.setDaemon(true);
            reader.start();
        }

        private void pump() {
            byte[] buf = new byte[8192];
            try (InputStream in = process.getInputStream()) {
                int k;
                while ((k = in.read(buf)) > 0) {
                    // A pipe has no terminal line discipline: newlines go out as CR LF, as a tty sends them.
                    Buffer crlf = new Buffer();
                    for (int i = 0; i < k; i++) {
                        if (buf[i] == '\n') crlf.writeByte('\r');
                        crlf.writeByte(buf[i]);
                    }
                    ByteString chunk = crlf.readByteString();
                    synchronized (history) {
                        history.write(chunk.toByteArray(), 0, chunk.size());
                        if (history.size() > 256 * 1024) {
                            byte[] all = history.toByteArray();
                            history.reset();
                            history.write(all, all.length - 128 * 1024, 128 * 1024);
                        }
                        for (WebSocket w : sockets) w.send(chunk);
                    }
                }
            } catch (IOException ignored) { }
            try { exitCode = process.waitFor(); } catch (InterruptedException e) { exitCode = null; }
            if (exitCode != null && exitCode > 128 && signal.isEmpty()) signal = "SIG" + (exitCode - 128);
            ended = now();
            synchronized (history) { running = false; }
            for (WebSocket w : sockets) finish(w);
        }

        private void finish(WebSocket w) {
            w.send(Json.write(Json.obj("t", "exit", "code", exitCode == null ? null : (double) exitCode, "signal", signal)));
            w.close(1000, "exit");
            sockets.remove(w);
        }

        void stop() throws InterruptedException {
            if (!running) return;
            signal = "SIGTERM";
            process.destroy();
            if (!process.waitFor(2, TimeUnit.SECONDS)) { signal = "SIGKILL"; process.destroyForcibly(); }
            reader.join(3000);
        }

        Map<String, Object> json() {
            return Json.obj("id", id, "env", env, "tool", tool, "dir", dir, "resume", resume, "started", started,
                    "running", running, "ended", ended, "exit_code", exitCode == null ? null : (double) exitCode,
                    "signal", signal, "lost", false, "waiting", false, "waiting_since", "");
        }

        WebSocketListener listener() {
            return new WebSocketListener() {
                @Override public void onOpen(WebSocket w, Response response) {
                    w.send("{\"t\":\"ready\",\"waiting\":false}");
                    synchronized (history) {
                        if (history.size() > 0) w.send(ByteString.of(history.toByteArray()));
                        if (running) sockets.add(w);
                    }
                    if (!running) finish(w);
                }
                @Override public void onMessage(WebSocket w, ByteString bytes) {
                    try {
                        OutputStream out = process.getOutputStream();
                        // Enter arrives as CR; a tty would hand the shell a newline.
                        byte[] in = bytes.toByteArray();
                        for (int i = 0; i < in.length; i++) if (in[i] == '\r') in[i] = '\n';
                        out.write(in);
                        out.flush();
                    } catch (IOException ignored) { }
                }
                @Override public void onMessage(WebSocket w, String text) {
                    // {"t":"size",...} and {"t":"pong"}: a pipe has no window size, nothing to do.
                }
                @Override public void onClosing(WebSocket w, int code, String reason) {
                    sockets.remove(w);
                    w.close(1000, null);
                }
                @Override public void onFailure(WebSocket w, Throwable t, Response response) { sockets.remove(w); }
            };
        }
    }

    // ---- apps and builds ----
    Map<String, Object> appConfig(String name) {
        File f = new File(new File(s.dataDir, "apps"), name + "/app.json");
        try { return f.isFile() ? Json.object(read(f)) : new LinkedHashMap<>(); }
        catch (Exception e) { return new LinkedHashMap<>(); }
    }

    List<Object> apps() {
        List<Object> l = new ArrayList<>();
        for (String n : names("apps")) {
            Map<String, Object> c = appConfig(n);
            List<Object> recipes = new ArrayList<>();
            if (c.get("recipes") instanceof List) recipes.addAll((List<?>) c.get("recipes"));
            else {
                String[] files = new File(new File(s.dataDir, "apps"), n).list();
                if (files != null) { Arrays.sort(files); for (String f : files) if (f.endsWith(".sh")) recipes.add(f.substring(0, f.length() - 3)); }
            }
            Map<String, Object> a = Json.obj("name", n, "env", c.get("env") instanceof String ? c.get("env") : envNames().get(0),
                    "target", c.get("target") instanceof String ? c.get("target") : "", "recipes", recipes);
            String jid = lastJobOfApp.get(n);
            Job j = jid == null ? null : jobs.get(jid);
            if (j != null) a.put("last_build", Json.obj("job", j.id, "state", j.state, "ended", j.ended));
            l.add(a);
        }
        return l;
    }

    MockResponse build(String app) {
        File dir = new File(new File(s.dataDir, "apps"), app);
        if (!validName(app) || !dir.isDirectory()) return error(404, "not_found", "no app " + app);
        String last = lastJobOfApp.get(app);
        Job prev = last == null ? null : jobs.get(last);
        if (prev != null && (prev.state.equals("queued") || prev.state.equals("running")))
            return error(409, "busy", "a build of " + app + " is already " + prev.state);
        Job j = new Job("j" + seq.incrementAndGet(), app, dir);
        jobs.put(j.id, j);
        lastJobOfApp.put(app, j.id);
        Thread t = new Thread(j::run, "standin-build-" + j.id);
        t.setDaemon(true);
        t.start();
        return StandInServer.json(200, Json.obj("job", j.json()));
    }

    static final class Job {
        final String id, app;
        final File dir;
        volatile String state = "queued", message = "waiting", error = "", ended = "";
        volatile double progress = -1;
        final StringBuilder log = new StringBuilder();

        Job(String id, String app, File dir) { this.id = id; this.app = app; this.dir = dir; }

        void log(String line) { synchronized (log) { log.append(line).append('\n'); } }

        String tail() {
            synchronized (log) {
                String[] lines = log.toString().split("\n", -1);
                int from = Math.max(0, lines.length - 41);
                return String.join("\n", Arrays.asList(lines).subList(from, lines.length));
            }
        }

        Map<String, Object> json() {
            return Json.obj("id", id, "title", "Build " + app, "state", state, "progress", progress,
                    "message", message, "error", error, "ended", ended);
        }

        void run() {
            try {
                Thread.sleep(400);
                state = "running";
                File script = new File(dir, "build.sh");
                if (script.isFile()) {
                    message = "build.sh";
                    log("$ sh build.sh");
                    Process p = new ProcessBuilder("sh", "build.sh").directory(dir).redirectErrorStream(true).start();
                    try (InputStream in = p.getInputStream()) {
                        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) log(line);
                    }
                    int code = p.waitFor();
                    if (code != 0) { error = "build.sh exited with " + code; state = "failed"; }
                    else state = "done";
                } else {
                    List<File> files = new ArrayList<>();
                    collect(dir, files);
                    long bytes = 0;
                    int n = Math.max(1, files.size());
                    for (int k = 0; k < files.size(); k++) {
                        File f = files.get(k);
                        bytes += f.length();
                        message = "step " + (k + 1) + " of " + n;
                        progress = (k + 1) / (double) n;
                        log("compile " + dir.toPath().relativize(f.toPath()) + " (" + f.length() + " bytes)");
                        Thread.sleep(Math.max(50, 1200 / n));
                    }
                    log("built " + app + ": " + files.size() + " files, " + bytes + " bytes");
                    state = "done";
                }
                message = state.equals("done") ? "finished" : "stopped";
            } catch (Exception e) {
                error = String.valueOf(e);
                state = "failed";
            }
            ended = now();
        }

        static void collect(File d, List<File> out) {
            File[] l = d.listFiles();
            if (l == null) return;
            Arrays.sort(l);
            for (File f : l) { if (f.isDirectory()) collect(f, out); else out.add(f); }
        }
    }

    void close() {
        pinger.shutdownNow();
        for (Terminal t : terminals.values()) if (t.running) t.process.destroyForcibly();
    }
}
