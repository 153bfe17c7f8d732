/*
 * Packs one deferred action into a Kotlin Function0: the int kind picks a branch of invoke, and
 * target and payload carry that branch's receiver and argument, cast to the types the branch
 * expects. Most branches act on the UI, showing pickers, starting activities with intent extras or
 * sending terminal input, and return Unit. The rest do network or storage work and return a value:
 * a Job read from the jobs API, a pairing probe code, a relay and TileSession pair, or whatever a
 * screen fetch or a callback returns. Several branches get API clients for a server id from
 * RelayManager.INSTANCE. The tile and push relay branches guard shared state with synchronized
 * blocks.
 */
package app.actions;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.telsavex.bucketcode.App;
import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.GitActivity;
import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.NewSessionActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.bucketcode.TerminalActivity;
import com.telsavex.phone.EventsJob;
import com.telsavex.phone.PairActivity;
import com.telsavex.phone.PanelActivity;
import com.telsavex.phone.ServersActivity;
import com.telsavex.phone.StatusActivity;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.callbacks.ConsumerHandler;
import app.collections.HttpUtils;
import app.collections.AppSupport;
import app.devicekey.DeviceKeys;
import app.devicekey.RelayManager;
import app.devicekey.Server;
import app.devicekey.PhoneSession;
import app.devicekey.SessionClearHandler;
import app.devicekey.SocketSupplier;
import app.http.HttpResponse;
import app.servers.ServersList;
import app.messaging.PinStore;
import app.messaging.TokenStore;
import app.pairing.PairingUtils;
import app.relay.AiTool;
import app.relay.AiView;
import app.relay.ApiClient;
import app.relay.ApiException;
import app.relay.BuildApp;
import app.relay.Conversation;
import app.relay.Direction;
import app.relay.Env;
import app.relay.GitCommit;
import app.relay.GitRepo;
import app.relay.Job;
import app.relay.PairError;
import app.relay.PairingException;
import app.relay.PhoneRelay;
import app.relay.Product;
import app.relay.Project;
import app.relay.PushRelay;
import app.relay.Repo;
import app.relay.ServerApi;
import app.relay.Event;
import app.relay.TermSession;
import app.relay.TileCookie;
import app.relay.TileSession;
import app.terminal.InputBuffer;
import app.util.AppUtils;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * The kind is fixed at construction, so one instance always runs the same branch. Whoever creates
 * it must pass target and payload of the types that branch casts to, or invoke throws
 * ClassCastException.
 */
public final class ActionRunnable implements Function0 {
    /**
     * Selects the switch branch in invoke, from 0 to 19. Any other value falls through to the
     * default branch, which opens the status screen.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActionRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Builds a kind 17 action, the backend pairing probe, with the pin text as target and the
     * address as payload. The activity argument is not stored.
     */
    public ActionRunnable(String pinsText, String address, PairActivity activity) {
        this.kind = 17;
        this.target = pinsText;
        this.payload = address;
    }

    @Override
    public final Object invoke() {
        // Each case reads its own target and payload types. Unit.INSTANCE is the result for
        // branches that only cause side effects.
        switch (this.kind) {
            case 0: {
                TerminalScreen screen = (TerminalScreen) this.target;
                ScreenData data = (ScreenData) this.payload;
                String title = screen.activity.getString(R.string.term_env);
                ArrayList environments = data.environments;
                // collectionSizeOrDefault sizes the list to the environment count, so adding each
                // choice never grows it.
                ArrayList choices = new ArrayList(CollectionsKt.collectionSizeOrDefault(environments, 10));
                int i = 0;
                int size = environments.size();
                while (i < size) {
                    Env env = (Env) environments.get(i);
                    i++;
                    // For environments the same name is both halves of the pair, so the stored
                    // value and the shown text are identical.
                    choices.add(new Pair(env.name, env.name));
                }
                // Each picker gets its own SelectionSetter index: 2 for environments, 0 for AI
                // tools and 1 for folders. Mixing them up would write a choice into the wrong
                // selection.
                screen.showPicker(title, choices, new SelectionSetter(screen, 2));

                return Unit.INSTANCE;
            }
            case 1: {
                TerminalScreen screen = (TerminalScreen) this.target;
                ArrayList<AiTool> tools = (ArrayList<AiTool>) this.payload;
                String title = screen.activity.getString(R.string.ai_tool);
                ArrayList choices = new ArrayList(CollectionsKt.collectionSizeOrDefault(tools, 10));
                int i = 0;
                int size = tools.size();
                while (i < size) {
                    AiTool tool = tools.get(i);
                    i++;
                    // Tools pair their id with their title, so the picker can return the id while
                    // the list shows the readable title.
                    choices.add(new Pair(tool.id, tool.title));
                }
                screen.showPicker(title, choices, new SelectionSetter(screen, 0));

                return Unit.INSTANCE;
            }
            case 2: {
                TerminalScreen screen = (TerminalScreen) this.target;
                AiView aiView = (AiView) this.payload;
                Context context = screen.activity;
                String title = context.getString(R.string.term_folder);
                ArrayList<String> folders = aiView.folders;
                ArrayList choices = new ArrayList(CollectionsKt.collectionSizeOrDefault(folders, 10));
                for (String folder : folders) {
                    // Each folder keeps its raw form as the first half of the pair, and the second
                    // half is the form resolveHomeDir gives for this context.
                    String resolved = HttpUtils.resolveHomeDir(context, folder);
                    choices.add(new Pair(folder, resolved));
                }
                screen.showPicker(title, choices, new SelectionSetter(screen, 1));

                return Unit.INSTANCE;
            }
            case 3: {
                ((TerminalScreen) this.target).sendPrompt(((Conversation) this.payload).id);

                return Unit.INSTANCE;
            }
            case 4: {
                BucketScreen screen = (BucketScreen) this.target;
                Repo repo = (Repo) this.payload;
                Context context = screen.activity;
                String serverId = screen.serverId;

                // Opens the bucket browser for this repo at its root path "/".
                context.startActivity(AppUtils.browseBucketIntent(context, serverId, repo.name, "/"));

                return Unit.INSTANCE;
            }
            case 5: {
                BuildActivity activity = (BuildActivity) this.target;
                String jobId = (String) this.payload;
                RelayManager relayManager = RelayManager.INSTANCE;
                String serverId = activity.getServer();
                ApiClient client = relayManager.createApiClient(activity, serverId);
                // The job id is percent-encoded before it goes into the path, so ids holding
                // slashes or spaces stay within one path segment.
                Map response = client.requestJson("GET", "/api/v1/jobs/".concat(AppUtils.percentEncode(jobId)), null);
                Object jobValue = response.get("job");
                Map job = jobValue instanceof Map ? (Map) jobValue : null;
                // A reply without a "job" object, or with a non-map value there, is treated as a
                // bad answer and aborts with an ApiException instead of building an empty Job.
                if (job == null) throw new ApiException(0, "bad_answer", "no job in the answer");
                Object idValue = job.get("id");
                String id = idValue instanceof String ? (String) idValue : null;
                // Missing or non-string fields become "", so the Job never holds null strings.
                if (id == null) id = "";

                Object titleValue = job.get("title");
                String title = titleValue instanceof String ? (String) titleValue : null;
                if (title == null) title = "";

                Object stateValue = job.get("state");
                String state = stateValue instanceof String ? (String) stateValue : null;
                if (state == null) state = "";

                Object progressValue = job.get("progress");
                Double progressNumber = progressValue instanceof Double ? (Double) progressValue : null;
                // Progress is only taken when the JSON value is a Double. Otherwise it becomes
                // -1.0, which lets callers tell "no progress reported" from a real 0.0.
                double progress = progressNumber != null ? progressNumber.doubleValue() : -1.0;
                Object messageValue = job.get("message");
                String message = messageValue instanceof String ? (String) messageValue : null;
                if (message == null) message = "";

                Object errorValue = job.get("error");
                String error = errorValue instanceof String ? (String) errorValue : null;
                if (error == null) error = "";

                // log_tail is read from the top-level response, not from the job object.
                Object tailValue = response.get("log_tail");
                String logTail = tailValue instanceof String ? (String) tailValue : null;
                if (logTail == null) logTail = "";

                return new Job(id, title, state, progress, message, error, logTail);
            }
            case 6: {
                BucketScreen screen = (BucketScreen) this.target;
                BuildApp app = (BuildApp) this.payload;
                Context context = screen.activity;
                String serverId = screen.serverId;

                String appName = app.name;
                String job = app.lastJob;
                Intent intent = new Intent(context, BuildActivity.class);
                intent.putExtra("server", serverId);
                intent.putExtra("app", appName);
                // The app's last job id goes with the intent, so the build screen can open on that
                // job.
                intent.putExtra("job", job);
                context.startActivity(intent);
                return Unit.INSTANCE;
            }
            case 7: {
                BucketScreen screen = (BucketScreen) this.target;
                GitRepo repo = (GitRepo) this.payload;
                Context context = screen.activity;
                String serverId = screen.serverId;

                String owner = repo.owner;
                String name = repo.name;
                Intent intent = new Intent(context, GitActivity.class);
                intent.putExtra("server", serverId);
                intent.putExtra("git_owner", owner);
                // The git screen gets the repo owner and name as separate extras, plus the server
                // id.
                intent.putExtra("git_name", name);
                context.startActivity(intent);
                return Unit.INSTANCE;
            }
            case 8: {
                BucketScreen screen = (BucketScreen) this.target;
                Project project = (Project) this.payload;
                Context context = screen.activity;
                String serverId = screen.serverId;

                // Projects open with an empty start path, while buckets in kind 4 open at "/".
                context.startActivity(AppUtils.browseProjectIntent(context, serverId, project.name, ""));

                return Unit.INSTANCE;
            }
            case 9: {
                GitActivity activity = (GitActivity) this.target;
                GitCommit commit = (GitCommit) this.payload;
                String message = commit.message;

                String authorLabel = activity.getString(R.string.git_author);
                String authorLine = authorLabel + ": " + commit.author;

                String dateLabel = activity.getString(R.string.git_date);
                String originalDate = commit.date;
                // If the commit date is not an ISO offset timestamp, parsing fails, epochMillis
                // stays null and the raw string is shown unchanged.
                Long epochMillis = null;
                try {
                    epochMillis = OffsetDateTime.parse(originalDate).toInstant().toEpochMilli();
                } catch (Exception e) {
                }
                if (epochMillis != null) {
                    // The locale's date format for the parsed instant, with time, date and year,
                    // replaces the raw string only when formatting returns non-null.
                    String formatted = DateUtils.formatDateTime(activity, epochMillis.longValue(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                    if (formatted != null) originalDate = formatted;
                }
                String dateLine = dateLabel + ": " + originalDate;

                String idLabel = activity.getString(R.string.git_commit_id);
                String id = commit.id;
                // Only the first 10 characters of the commit id are shown, and a shorter id is
                // kept whole.
                String idLine = idLabel + ": " + StringsKt.take(id, 10);
                // The author, date and id lines are joined with newlines into one details block.
                String details = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{authorLine, dateLine, idLine}), "\n", "", "", -1, "...", null);

                // First line of the message is the title, the rest goes above the details
                char newline = '\n';
                // With no newline the whole message is the title. For "Fix crash\n\nSee log" the
                // title is "Fix crash".
                String title = StringsKt.substringBefore(message, newline, message);

                String text = "";

                // The body is everything after the first newline, trimmed. With the example above
                // it is "See log". A message with no newline, or only blank lines after it, gives
                // an empty body.
                String body = StringsKt.contains(message, newline, false) ? StringsKt.trim((CharSequence) StringsKt.substringAfter(message, newline, message)).toString() : text;
                // A non-empty body goes above the details, separated by a blank line. Otherwise
                // the dialog text is just the details.
                if (body.length() != 0) {
                    text = (StringsKt.contains(message, '\n', false) ? StringsKt.trim((CharSequence) StringsKt.substringAfter(message, '\n', message)).toString() : text) + "\n\n" + details;
                } else {
                    text = details;
                }
                activity.showTitledMessage(title, text);

                return Unit.INSTANCE;
            }
            case 10: {
                Function1 callback = (Function1) this.target;
                BaseActivity activity = (BaseActivity) this.payload;
                ApiClient client = RelayManager.INSTANCE.createApiClient(activity, activity.getServer());
                // Builds a client for the activity's current server and hands it to the callback.
                // The callback's result is returned as is.
                return callback.invoke(client);
            }
            case 11: {
                NewSessionActivity activity = (NewSessionActivity) this.target;
                Env env = (Env) this.payload;
                // The environment name becomes the session id before content is reloaded, so
                // loadContent sees the new choice.
                activity.sessionId = env.name;
                activity.loadContent();
                return Unit.INSTANCE;
            }
            case 12: {
                BucketScreen screen = (BucketScreen) this.target;
                String server = (String) this.payload;
                RelayManager relayManager = RelayManager.INSTANCE;
                // The client targets the server passed as payload, not the screen's own server id.
                ApiClient client = relayManager.createApiClient(screen.activity, server);
                // Whatever the screen's fetch returns with this client is the result of invoke.
                return screen.fetch(client);
            }
            case 13: {
                TerminalActivity activity = (TerminalActivity) this.target;
                String key = (String) this.payload;
                // Only the first character of the key is used, so the key must be non-empty or
                // charAt throws.
                char ch = key.charAt(0);
                if (activity.ctrlPressed) {
                    // Ctrl is one-shot: it is cleared and its key shown as released before the
                    // character goes out, whether or not a control code matches.
                    activity.ctrlPressed = false;
                    activity.updateCtrlKey();
                    // Ctrl + key turns into the matching control character
                    int codePoint = Character.toLowerCase(ch);
                    Integer value;
                    // Letters map to 1 to 26, so Ctrl+C becomes 'c' (99), and 99 - 96 gives 3.
                    // Lowercasing first makes Ctrl+C and Ctrl+c send the same code.
                    if (97 <= codePoint && codePoint < 123) {
                        value = codePoint - 96;
                    } else if (codePoint == 64 || codePoint == 32 || codePoint == 50) {
                        value = 0;
                    } else if (codePoint == 91 || codePoint == 51) {
                        value = 27;
                    } else if (codePoint == 92 || codePoint == 52) {
                        value = 28;
                    } else if (codePoint == 93 || codePoint == 53) {
                        value = 29;
                    } else if (codePoint == 94 || codePoint == 54) {
                        value = 30;
                    } else if (codePoint == 95 || codePoint == 55 || codePoint == 47) {
                        value = 31;
                    } else if (codePoint == 63 || codePoint == 56) {
                        value = 127;
                    } else {
                        value = null;
                    }
                    if (value != null) {
                        activity.sendInput(String.valueOf((char) value.intValue()));
                    } else {
                        activity.sendInput(String.valueOf(ch));
                    }
                } else {
                    activity.sendInput(String.valueOf(ch));
                }

                return Unit.INSTANCE;
            }
            case 14: {
                TerminalActivity activity = (TerminalActivity) this.target;
                Direction direction = (Direction) this.payload;
                StreamSink sink = activity.session;
                // If the session has no decoder yet, the normal ESC [ prefix is used.
                InputBuffer buffer = sink.decoder;
                // Application cursor mode uses ESC O instead of ESC [
                activity.sendInput(((buffer == null || !buffer.isEnabled(1)) ?
                    "\u001b[" :
                    "\u001bO") + direction.key);
                return Unit.INSTANCE;
            }
            case 15: {
                BucketScreen screen = (BucketScreen) this.target;
                TermSession session = (TermSession) this.payload;
                MainActivity activity = screen.activity;
                String serverId = screen.serverId;
                String sessionId = session.id;
                // The tool is turned into a display name before being passed on, so the terminal
                // intent carries readable text.
                String toolName = HttpUtils.displayName(activity, session.tool);
                activity.startActivity(AppUtils.terminalIntent(activity, serverId, sessionId, toolName));
                return Unit.INSTANCE;
            }
            case 16: {
                EventsJob job = (EventsJob) this.target;
                JobParameters params = (JobParameters) this.payload;
                // Syncs all servers on the calling thread, then reports the job done. The false
                // argument asks JobScheduler not to reschedule it.
                PairingUtils.syncAllServers(job);
                job.jobFinished(params, false);
                return Unit.INSTANCE;
            }
            case 17: {
                String pinsText = (String) this.target;
                String address = (String) this.payload;
                // The single pin text is wrapped in a one-element list to build the pin store used
                // for every probe.
                List pinList = AppSupport.singletonOf(pinsText);
                PinStore pins = new PinStore(pinList);
                ServerApi api = RelayManager.serverApi;
                // 1: the current backend answers, 2: another backend answers, 0: none does
                int result = 2;
                // A true result from isPairRejected at the current build's backend base path gives
                // 1, and the other backends are not tried.
                if (api.isPairRejected(address, HttpUtils.currentVariant().backend.defaultBasePath, pins)) {
                    result = 1;
                } else {
                    List backends = Arrays.asList(Product.values());
                    otherBackends: {
                        // With no Product values the block is skipped and the result is 0.
                        if (backends == null || !backends.isEmpty()) {
                            Iterator iterator = backends.iterator();
                            Product backend;
                            // The loop skips the current backend and stops at the first other
                            // backend whose probe returns true. It then returns the preset 2.
                            do {
                                if (!iterator.hasNext()) {
                                    break otherBackends;
                                }
                                backend = (Product) iterator.next();
                            } while (backend == HttpUtils.currentVariant().backend
                                    || !RelayManager.serverApi.isPairRejected(address, backend.defaultBasePath, pins));
                            return result;
                        }
                    }
                    // This is reached only when every other backend probe returned false, so the
                    // result is 0.
                    result = 0;
                }
                return result;
            }
            case 18: {
                PanelActivity activity = (PanelActivity) this.target;
                String tileId = (String) this.payload;
                RelayManager relayManager = RelayManager.INSTANCE;
                String serverId = activity.serverId;
                // Resolves the stored server id to the Server record and the target address that
                // tile requests go to.
                Pair resolved = relayManager.resolveServer(activity, serverId);
                Server server = (Server) resolved.getFirst();
                String target = (String) resolved.getSecond();
                // Tile requests are only allowed on a loopback address; any other target fails with
                // TILE_PORT before any token lookup or network call.
                if (!relayManager.isLoopbackAddress(target)) throw new PairingException(PairError.TILE_PORT, null, 6, 0);
                SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("servers", Context.MODE_PRIVATE);
                // The pairing token is stored encrypted under "t." plus the server id in the
                // "servers" preferences. A missing entry or a failed decrypt both end as UNPAIRED.
                String storedToken = prefs.getString("t.".concat(activity.serverId), null);
                String token = null;
                if (storedToken != null) {
                    try {
                        token = TokenStore.decrypt(storedToken);
                    } catch (Exception e) {
                        token = null;
                    }
                }
                if (token == null) throw new PairingException(PairError.UNPAIRED, null, 6, 0);
                ServerApi api = RelayManager.serverApi;
                String base = server.base;
                PinStore pins = server.getPinStore();
                String url = StringsKt.trimEnd(target, '/') + base + "/tile";
                // The tile id is JSON-quoted, so quotes or backslashes in it cannot break the
                // body.
                String body = "{\"id\":" + app.notify.support.AppUtils.quoteJson(tileId) + "}";
                Charset charset = Charsets.UTF_8;
                byte[] bytes = body.getBytes(charset);
                HttpResponse response = api.request("POST", url, pins, token, bytes,
                        "application/json", 30000, "application/json", false);
                int code = response.code;
                byte[] data = response.body;
                // An unparsable error body falls back to an empty map, so reason becomes "" and
                // error becomes "HTTP <code>".
                Map emptyMap = MapsKt.emptyMap();
                Map map;
                try {
                    map = app.notify.support.AppUtils.parseJsonObject(new String(data, charset));
                } catch (Exception e) {
                    map = emptyMap;
                }
                Object reasonValue = map.get("reason");
                String reason = reasonValue instanceof String ? (String) reasonValue : null;
                if (reason == null) reason = "";
                Object errorValue = map.get("error");
                String error = errorValue instanceof String ? (String) errorValue : null;
                if (error == null) error = "HTTP " + code;
                // The 404 checks go from specific to general: a 404 with reason "tile" means this
                // tile is unknown, and any other 404 or a 405 means the server offers no tiles.
                if (code == 404 && reason.equals("tile")) {
                    throw new PairingException(PairError.NO_TILE, error, code);
                }
                if (code == 404 || code == 405) {
                    throw new PairingException(PairError.NO_TILES, error, code);
                }
                if (code == 409 && reason.equals("port")) {
                    throw new PairingException(PairError.TILE_PORT, error, code);
                }
                // Status codes not handled above, and the success body, are left to parseResponse.
                // Its map supplies the session fields.
                Map json = PairingUtils.parseResponse(new HttpResponse(code, data, emptyMap));
                Object expiresValue = json.get("expires");
                Double expiresNumber = expiresValue instanceof Double ? (Double) expiresValue : null;
                double expires = expiresNumber != null ? expiresNumber : 0.0;
                Object cookiesValue = json.get("cookies");
                // A missing or non-list "cookies" value is treated as no extra cookies.
                Iterable cookieList = cookiesValue instanceof List ? (List) cookiesValue : null;
                Iterable cookieItems = cookieList == null ? CollectionsKt.emptyList() : cookieList;
                ArrayList cookieMaps = new ArrayList();
                for (Object item : cookieItems) {
                    Map itemMap = item instanceof Map ? (Map) item : null;
                    if (itemMap != null) {
                        cookieMaps.add(itemMap);
                    }
                }
                Regex namePattern = TileCookie.NAME_PATTERN;
                // Keep only well-formed cookies and never the reserved ones
                ArrayList cookies = new ArrayList();
                int size = cookieMaps.size();
                int i = 0;
                while (i < size) {
                    Map cookieMap = (Map) cookieMaps.get(i);
                    i++;
                    Object nameValue = cookieMap.get("name");
                    String name = nameValue instanceof String ? (String) nameValue : null;
                    TileCookie cookie;
                    if (name != null) {
                        Object valueValue = cookieMap.get("value");
                        String value = valueValue instanceof String ? (String) valueValue : null;
                        // A cookie is kept only if both name and value are strings matching their
                        // patterns. The names "rptile" and "bcrelay" are always dropped, so the
                        // server cannot supply them through this list.
                        if (value != null && (TileCookie.NAME_PATTERN.matches(name) && TileCookie.VALUE_PATTERN.matches(value)
                                && !name.equals("rptile") && !name.equals("bcrelay"))) {
                            cookie = new TileCookie(name, value);
                        } else {
                            cookie = null;
                        }
                    } else {
                        cookie = null;
                    }
                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                }
                // The session cookie name and value are required fields, unlike the optional extra
                // cookies.
                String cookieName = AppUtils.requireString("cookie", json);
                String cookieValue = AppUtils.requireString("value", json);
                Object pathValue = json.get("path");
                String rawPath = pathValue instanceof String ? (String) pathValue : null;
                // The path always starts with one "/" ahead of the sanitized value from the
                // server.
                String path = "/".concat(AppUtils.sanitizePath(rawPath));
                // Only a finite, positive expiry is kept, cut to whole units: 12.7 becomes 12.
                // NaN, infinity, zero and negatives all give 0. NaN fails the abs check because
                // any comparison with NaN is false.
                long expiresAt = Math.abs(expires) <= Double.MAX_VALUE && expires > 0.0 ? (long) expires : 0L;
                TileSession session = new TileSession(cookieName, cookieValue, path, expiresAt, cookies);
                String group = activity.tileGroup;
                String key;
                // Tiles in a named group share one relay under "group:<name>". An ungrouped tile
                // gets its own relay under "tile:<id>".
                if (group.length() == 0) {
                    key = "tile:".concat(tileId);
                } else {
                    key = "group:".concat(group);
                }
                PhoneSession connection = relayManager.getSession(server.id);
                PhoneRelay tunnel;
                // Holding the session lock across lookup, creation and put means two concurrent
                // calls with the same key end up sharing one relay, not creating two.
                synchronized (connection) {
                    tunnel = (PhoneRelay) connection.relays.get(key);
                    if (tunnel == null) {
                        String clientName = RelayManager.randomId;
                        // The relay opens its sockets through the session's openSocket method, and
                        // the SessionClearHandler is its listener, built over the same session.
                        SocketSupplier opener = new SocketSupplier(0, connection, PhoneSession.class, "openSocket",
                                "openSocket()Ljavax/net/ssl/SSLSocket;", 0, 0, 1);
                        SessionClearHandler listener = new SessionClearHandler(connection, 0);
                        tunnel = new PhoneRelay(clientName, opener, listener);
                        // A new relay starts listening on the next loopback address that
                        // RelayManager hands out, before it is stored for reuse.
                        tunnel.listen(0, relayManager.nextLoopbackAddress());
                        connection.relays.put(key, tunnel);
                    }
                }
                // Returns the relay together with the session cookies the caller needs in order to
                // use it.
                return new Pair(tunnel, session);
            }
            case 19: {
                Context context = (Context) this.target;
                String token = (String) this.payload;
                try {
                    TokenStore store = new TokenStore(context, 1);
                    // Push relay registration only runs when at least one server entry is stored.
                    if (!store.getAllEntries().isEmpty()) {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        byte[] bytes = token.getBytes(Charsets.UTF_8);
                        byte[] digest = messageDigest.digest(bytes);
                        // Only a SHA-256 digest of the token is kept, joined from its bytes by
                        // ConsumerHandler(6), to tell a changed token from the one last
                        // registered.
                        String tokenHash = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ConsumerHandler(6));
                        // The shared lock makes two token updates run one after the other, so they
                        // cannot both register and overwrite each other's relay and hash.
                        synchronized (DeviceKeys.relayRegistrationLock) {
                            String fcmHash = store.prefs.getString("fcmHash", "");
                            // Register again only when the token changed or no relay is known yet
                            register: {
                                // When the stored hash matches and a relay is already saved, the
                                // block is left with no network call.
                                if ((fcmHash != null ? fcmHash : "").equals(tokenHash)) {
                                    String knownRelay = store.prefs.getString("relay", "");
                                    if ((knownRelay != null ? knownRelay : "").length() > 0) {
                                        break register;
                                    }
                                }
                                String oldRelay = "";
                                String storedRelay = store.prefs.getString("relay", "");
                                if (storedRelay != null) {
                                    oldRelay = storedRelay;
                                }
                                // If register throws, neither preference is written and the outer
                                // catch swallows the error. The old hash stays, so the next token
                                // delivery tries again.
                                String relay = PushRelay.INSTANCE.register(token);
                                store.prefs.edit().putString("relay", relay).apply();
                                store.prefs.edit().putString("fcmHash", tokenHash).apply();
                                ArrayList entries = store.getAllEntries();
                                for (Object entry : entries) {
                                    // Each stored server entry is updated with ConsumerHandler(7)
                                    // after the new relay is saved.
                                    store.update(((Server) entry).id, new ConsumerHandler(7));
                                }
                                // The old relay is dropped only after the new one is saved, and a
                                // failed unregister is ignored, so the saved state always points
                                // at the new relay.
                                if (oldRelay.length() > 0) {
                                    try {
                                        PushRelay.INSTANCE.unregister(oldRelay);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                return Unit.INSTANCE;
            }
            default: {
                // Every kind outside 0 to 19 lands here, so such actions must carry a ServersList
                // and a Server. The server's id goes to the status screen as its "server" extra.
                ServersList serversList = (ServersList) this.target;
                Server server = (Server) this.payload;
                ServersActivity serversActivity = (ServersActivity) serversList.activity;
                Context context = serversActivity;
                Intent intent = new Intent(context, StatusActivity.class);
                intent.putExtra("server", server.id);
                context.startActivity(intent);
                return Unit.INSTANCE;
            }
        }
    }
}
