package app.relay;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import json.JsonUtils;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptyMap;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RealCall;
import okhttp3.internal.ws.RealWebSocket;
import app.pairing.PairingUtils;
import support.Deferred;
import support.KeyResult;
import app.actions.TerminalSocketListener;
import util.AppUtils;

/** Browser-API over OkHttp: session-cookie + CSRF. */
public final class ApiClient {
    /** The fixed part of the `Cookie` header. */
    public final String sessionCookie;
    public final OkHttpClient httpClient;
    /** Supplies the session value and renews it after a 401. */
    public final KeyResult sessionStore;
    public final String baseUrl;
    /** `Accept-Language` of every request.
     *  Empty means the header is omitted. */
    public volatile String acceptLanguage = "";

    /** Last `/auth/me` answer, paired with the session value it was fetched for. */
    public volatile Pair cachedSession;

    public ApiClient(String baseUrl, String sessionCookie, OkHttpClient httpClient, KeyResult sessionStore) {
        this.sessionCookie = sessionCookie;
        this.httpClient = httpClient;
        this.sessionStore = sessionStore;
        this.baseUrl = m4.f_2.j0(baseUrl, '/');
    }

    /** Opens a WebSocket to [path]; the listener is wrapped in [PairingSocketListener]
     *  only when [wrapWithPairing] is set. */
    public static RealWebSocket openWebSocket(String path, ApiClient client, TerminalSocketListener listener, String sessionValue, boolean wrapWithPairing) {
        Request.Builder builder = new Request.Builder();
        builder.o(path);
        List cookieParts = w3.h_2.G(new String[]{client.sessionCookie, sessionValue});
        // The fixed cookie and the session value are joined with "; ". For example, "a=1" and
        // "sid=2" give "a=1; sid=2".
        builder.j("Cookie", CollectionsKt.S(cookieParts, "; ", null, null, null, 62));
        builder.j("Origin", client.baseUrl);
        Request request = builder.g();
        OkHttpClient httpClient = client.httpClient;
        // Without the flag, the caller's listener receives events directly.
        e5.m socketListener = !wrapWithPairing ? listener : new PairingSocketListener(listener, client, sessionValue, path);
        RealWebSocket connectionChannel = new RealWebSocket(z4.c.i, request, socketListener, new Random(), 0, httpClient.A);
        // A caller-supplied extensions header is refused before any network call. The channel is
        // failed and returned unconnected.
        if (request.d.a("Sec-WebSocket-Extensions") != null) {
            connectionChannel.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null);
            return connectionChannel;
        }
        // Copies every setting of the shared client so the upgrade call can use its own protocol
        // list without altering `httpClient`.
        OkHttpClient.Builder builder2 = new OkHttpClient.Builder();
        builder2.a = httpClient.b_2;
        builder2.b_2 = httpClient.c;
        w3.m.K(builder2.c_2, httpClient.d);
        w3.m.K(builder2.d, httpClient.e);
        builder2.f = httpClient.g;
        builder2.g = httpClient.h;
        builder2.h = httpClient.i;
        builder2.i = httpClient.j;
        builder2.j = httpClient.k;
        builder2.k = httpClient.l;
        builder2.l = httpClient.m;
        builder2.m = httpClient.n;
        builder2.n = httpClient.o_2;
        builder2.o = httpClient.p;
        builder2.p = httpClient.q;
        builder2.q = httpClient.r;
        builder2.r = httpClient.s;
        builder2.s = httpClient.t;
        builder2.t = httpClient.u;
        builder2.u = httpClient.v;
        builder2.v = httpClient.w;
        builder2.w = httpClient.x;
        builder2.x = httpClient.y;
        builder2.y = httpClient.z;
        builder2.z = httpClient.A;
        builder2.A = httpClient.B;
        builder2.e = new Deferred(21);
        List defaultProtocols = RealWebSocket.w;
        ArrayList protocols = CollectionsKt.c0(defaultProtocols);
        Protocol httpProtocol = Protocol.H2_PRIOR_KNOWLEDGE;
        // Same rules as the OkHttp client builder. Either h2 prior knowledge alone or a list
        // containing http/1.1, never http/1.0 or null. SPDY_3 is dropped.
        if (!protocols.contains(httpProtocol) && !protocols.contains(Protocol.HTTP_1_1)) {
            String message = "protocols must contain h2_prior_knowledge or http/1.1: " + protocols;
            throw new IllegalArgumentException(message.toString());
        }
        if (protocols.contains(httpProtocol) && protocols.size() > 1) {
            String message = "protocols containing h2_prior_knowledge cannot use other protocols: " + protocols;
            throw new IllegalArgumentException(message.toString());
        }
        if (protocols.contains(Protocol.HTTP_1_0)) {
            String message = "protocols must not contain http/1.0: " + protocols;
            throw new IllegalArgumentException(message.toString());
        }
        if (protocols.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocols.remove(Protocol.SPDY_3);
        // `A`, copied from the shared client, is kept only when the protocol list is unchanged.
        if (!protocols.equals(builder2.s)) {
            builder2.A = null;
        }
        List unmodifiableList = Collections.unmodifiableList(protocols);
        builder2.s = unmodifiableList;
        OkHttpClient httpClient2 = new OkHttpClient(builder2);
        // Handshake headers go on a copy of the request, so the request without them stays inside
        // the channel. Version 13 is required, and permessage-deflate is only offered.
        Request.Builder builder3 = request.c();
        builder3.j("Upgrade", "websocket");
        builder3.j("Connection", "Upgrade");
        builder3.j("Sec-WebSocket-Key", connectionChannel.f);
        builder3.j("Sec-WebSocket-Version", "13");
        builder3.j("Sec-WebSocket-Extensions", "permessage-deflate");
        Request webSocketRequest = builder3.g();
        RealCall realCall = new RealCall(httpClient2, webSocketRequest, true);
        connectionChannel.g = realCall;
        KeyResult keyResult = new KeyResult(7, connectionChannel, webSocketRequest);
        // A call may run once. Reusing it throws before it reaches the dispatcher.
        if (!realCall.g.compareAndSet(false, true)) {
            throw new IllegalStateException("Already Executed");
        }
        e5.o platform = e5.o.a;
        realCall.h = e5.o.a.g();
        Dispatcher callDispatcher = httpClient2.b_2;
        a5.g_2 delegate = new a5.g_2(realCall, keyResult);
        // Only the queue insertion is done under the dispatcher's lock. Promotion to running calls
        // happens after the lock is released.
        synchronized(callDispatcher) {
            callDispatcher.e.add(delegate);
        }
        callDispatcher.g();
        return connectionChannel;
    }

    /** Bit 4 of [defaults] drops the body, bit 8 asks for JSON instead of any type.
     *  Methods other than GET and HEAD carry the CSRF token; a 401 renews the
     *  session once and retries. */
    public static Pair sendRequest(ApiClient client, String method, String path, String body, int defaults) {
        byte[] byteArray;
        String csrfToken;
        // Bit 4 drops a supplied body. A POST or PUT then still sends an empty JSON body, because
        // `buildRequest` gives those methods one.
        String requestBody = (defaults & 4) != 0 ? null : body;
        String acceptHeader = (defaults & 8) != 0 ? "application/json" : "*/*";
        KeyResult keyResult = client.sessionStore;
        // Read once. Later passes use whatever `renewSession` returned, never the store's current
        // value again.
        String session = keyResult.currentSession();
        // Only methods other than GET and HEAD need the token. Obtaining it may cost a `/auth/me`
        // round trip, which the per-session cache avoids on repeat calls.
        boolean needsCsrf = !method.equals("GET") && !method.equals("HEAD");
        // At most two passes. A 401 on the first pass, whether from `/auth/me` or from the request
        // itself, renews the session once and retries with the new value. On the second pass a 401
        // from `/auth/me` throws, and a 401 from the request falls into the non-2xx path.
        for (int i = 0; i < 2; i++) {
            if (!needsCsrf) {
                csrfToken = "";
            } else {
                Identity identity = client.fetchIdentity(session);
                // A null identity means `/auth/me` answered 401. A null identity is never cached,
                // so the renewed value is looked up afresh.
                if (identity == null) {
                    if (i != 0) {
                        throw new ApiException(401, "unauthenticated", "HTTP 401");
                    }
                    session = keyResult.renewSession(session);
                    continue;
                }
                csrfToken = identity.csrf;
            }

            Response response;
            try {
                if (false) {
                    throw new IOException();
                }
                OkHttpClient httpClient = client.httpClient;
                Request request = client.buildRequest(method, path, requestBody, session, acceptHeader, csrfToken);
                response = new RealCall(httpClient, request, false).e();
            } catch (IOException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                throw new ApiException(0, "unreachable", message);
            }
            // The body is read in full before the response is closed. If reading fails, the
            // response is still closed and the original error is rethrown.
            try {
                ResponseBody responseBody = response.h;
                if (responseBody != null) {
                    byteArray = responseBody.a();
                } else {
                    byteArray = new byte[0];
                }
            } catch (Throwable e2) {
                try {
                    throw e2;
                } finally {
                    AppUtils.closeFinally(response, e2);
                }
            }
            response.close();
            int code = response.e;
            // Only a first-pass 401 skips the status check and reaches the renewal below. Every
            // other status, including a second-pass 401, must be 2xx or the call throws.
            if (code != 401 || i != 0) {
                if (200 > code || code >= 300) {
                    int defaultCode = ApiException.DEFAULT_CODE;
                    throw e5.m.i(code, new String(byteArray, Charsets.a));
                }
                // The returned response is already closed. Callers may use its status and headers,
                // but the body exists only in the byte array.
                return new Pair(response, byteArray);
            }
            session = keyResult.renewSession(session);
        }
        throw new ApiException(401, "unauthenticated", "HTTP 401");
    }

    public Request buildRequest(String method, String path, String body, String sessionValue, String acceptHeader, String csrfToken) {
        Request.Builder builder = new Request.Builder();
        builder.o(baseUrl + path);
        List cookieParts = w3.h_2.G(new String[]{sessionCookie, sessionValue});
        builder.j("Cookie", CollectionsKt.S(cookieParts, "; ", null, null, null, 62));
        builder.j("Origin", baseUrl);
        builder.j("Accept", acceptHeader);
        // An empty value leaves the header out entirely.
        if (acceptLanguage.length() > 0) {
            builder.j("Accept-Language", acceptLanguage);
        }
        if (csrfToken.length() > 0) {
            builder.j("X-CSRF-Token", csrfToken);
        }

        MediaType parsedMediaType = null;
        b5.i_2 empty = null;
        if (body != null) {
            MediaType jsonMediaType = ApiClient.jsonMediaType;
            Charset charset = Charsets.a;
            // A media type without a charset gets "; charset=utf-8" appended and is parsed again.
            // For example, "application/json" becomes "application/json; charset=utf-8". If that
            // parse fails, the body is sent with a null media type.
            if (jsonMediaType != null) {
                Charset charset2 = jsonMediaType.a(null);
                if (charset2 == null) {
                    String concat = jsonMediaType + "; charset=utf-8";
                    try {
                        parsedMediaType = PairingUtils.parseMediaType(concat);
                    } catch (IllegalArgumentException unused) {
                    }
                    jsonMediaType = parsedMediaType;
                } else {
                    charset = charset2;
                }
            }

            byte[] bytes = body.getBytes(charset);
            int length = bytes.length;
            x4.b.c(bytes.length, 0, length);
            empty = new b5.i_2(jsonMediaType, length, bytes, 3);
        } else if (method.equals("POST") || method.equals("PUT")) {
            byte[] noBytes = new byte[0];
            long zero = 0;
            x4.b.c(zero, zero, zero);
            empty = new b5.i_2(ApiClient.jsonMediaType, 0, noBytes, 3);
        }
        builder.l(method, empty);
        return builder.g();
    }

    public Map requestJson(String method, String path, String body) {
        byte[] bytes = (byte[]) sendRequest(this, method, path, body, 8).c;
        // An empty 2xx body counts as an empty object, not as a parse failure.
        if (bytes.length == 0) {
            return EmptyMap.b;
        }
        try {
            // Any parse failure is reported as code 0 "bad_answer".
            return JsonUtils.parseObject(new String(bytes, Charsets.a));
        } catch (Exception e) {
            throw new ApiException(0, "bad_answer", "not JSON");
        }
    }

    /** `/auth/me`: role and CSRF token, cached per session value.
     * Returns null on 401. */
    public Identity fetchIdentity(String sessionValue) {
        // A hit needs the exact session value. After a renewal the old entry no longer matches,
        // and the next successful lookup replaces it, so only one session is ever cached.
        Pair cached = this.cachedSession;
        if (cached != null) {
            String cachedValue = (String) cached.b;
            Identity cachedIdentity = (Identity) cached.c;
            if (Intrinsics.areEqual(cachedValue, sessionValue)) {
                return cachedIdentity;
            }
        }
        Response response;
        try {
            if (false) {
                throw new IOException();
            }
            OkHttpClient httpClient = this.httpClient;
            Request request = buildRequest("GET", "/api/v1/auth/me", null, sessionValue, "application/json", "");
            response = new RealCall(httpClient, request, false).e();
        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            throw new ApiException(0, "unreachable", message);
        }
        byte[] bytes;
        try {
            ResponseBody body = response.h;
            if (body != null) {
                bytes = body.a();
            } else {
                bytes = new byte[0];
            }
        } catch (Throwable e2) {
            try {
                throw e2;
            } finally {
                AppUtils.closeFinally(response, e2);
            }
        }
        response.close();
        int i = response.e;
        // Checked before parsing and before caching, so a 401 never overwrites the cached
        // identity.
        if (i == 401) {
            return null;
        }
        if (200 > i || i >= 300) {
            int defaultCode = ApiException.DEFAULT_CODE;
            throw e5.m.i(i, new String(bytes, Charsets.a));
        }
        Map payload;
        try {
            payload = JsonUtils.parseObject(new String(bytes, Charsets.a));
        } catch (Exception e) {
            throw new ApiException(0, "bad_answer", "not JSON");
        }
        Object userObj = payload.get("user");
        Map user = userObj instanceof Map ? (Map) userObj : null;
        Object roleObj = user != null ? user.get("role") : null;
        String roleName = roleObj instanceof String ? (String) roleObj : null;
        Object csrfObj = payload.get("csrf");
        String csrf = csrfObj instanceof String ? (String) csrfObj : null;
        // A missing role or token becomes "". An empty token makes `buildRequest` omit
        // `X-CSRF-Token`, so the request goes out without CSRF protection rather than failing
        // here.
        Identity identity2 = new Identity(roleName == null ? "" : roleName, csrf != null ? csrf : "");
        this.cachedSession = new Pair(sessionValue, identity2);
        return identity2;
    }

    public TermSession startTerminal(StartRequest request) {
        String rEnv = JsonUtils.quote(request.env);
        String rTool = JsonUtils.quote(request.tool);
        String rDir = JsonUtils.quote(request.dir);
        String rResume = JsonUtils.quote(request.resume);
        // Every string is quoted for JSON. cols and rows are always sent as 0.
        Map jsonObject = requestJson("POST", "/api/v1/terminals", "{\"env\":" + rEnv + ",\"tool\":" + rTool + ",\"dir\":" + rDir + ",\"resume\":" + rResume + ",\"cols\":0,\"rows\":0}");
        return e5.m.j(jsonObject);
    }

    /** Tools and folders listed by an environment's `/ai` endpoint. */
    public AiView fetchAi(String env) {
        // env is encoded as a single path segment, so a "/" in it cannot change the route.
        Map result = requestJson("GET", "/api/v1/envs/" + AppUtils.encodePathSegment(env) + "/ai", null);
        Object objTools = result.get((Object) "tools");
        List list = null;
        List tools = objTools instanceof List ? (List) objTools : null;

        Iterable source = tools;
        List l = EmptyList.b;
        if (source == null) {
            source = l;
        }

        ArrayList toolMaps = new ArrayList();
        for (Object item : source) {
            Map map = null;
            if (item instanceof Map) {
                map = (Map) item;
            }
            if (map != null) {
                toolMaps.add(map);
            }
        }

        ArrayList tools2 = new ArrayList();
        for (Object item : toolMaps) {
            Map tool = (Map) item;
            Object toolObj = tool.get((Object) "id");
            AiTool aiTool = null;
            // Entries without a string id are dropped. The title falls back to the id, and the
            // version to "".
            String toolId = (String) ((toolObj instanceof String) ? toolObj : null);
            if (toolId != null) {
                Object objTitle = tool.get((Object) "title");
                String title = (String) ((objTitle instanceof String) ? objTitle : null);
                if (title == null) {
                    title = toolId;
                }
                // Only a JSON true counts as installed. A missing or non-boolean value means not
                // installed.
                boolean isInstalled = Intrinsics.areEqual(tool.get((Object) "installed"), Boolean.TRUE);
                Object objVersion = tool.get((Object) "version");
                String version = (String) ((objVersion instanceof String) ? objVersion : null);
                if (version == null) {
                    version = "";
                }
                aiTool = new AiTool(toolId, title, isInstalled, version);
            }
            if (aiTool != null) {
                tools2.add(aiTool);
            }
        }

        Object objFolders = result.get((Object) "folders");
        if (objFolders instanceof List) {
            list = (List) objFolders;
        }
        Iterable foldersObj = (list != null) ? list : l;

        ArrayList folders = new ArrayList();
        // Non-string folder entries are skipped, not converted.
        for (Object item : foldersObj) {
            Object folderObj = item;
            String folder = (String) ((folderObj instanceof String) ? folderObj : null);
            if (folder != null) {
                folders.add(folder);
            }
        }

        return new AiView(tools2, folders);
    }

    /** Conversation metadata of one tool in one directory. */
    public ArrayList listConversations(String env, String tool, String dir) {
        // The same segment encoding is applied to dir in the query string.
        Map result = requestJson("GET", "/api/v1/envs/" + AppUtils.encodePathSegment(env) + "/ai/" + AppUtils.encodePathSegment(tool) + "/conversations?dir=" + AppUtils.encodePathSegment(dir), null);
        Object objConversations = result.get((Object) "conversations");
        if (!(objConversations instanceof List)) {
            objConversations = null;
        }
        Iterable source = (List) objConversations;
        List l = EmptyList.b;
        if (source == null) {
            source = l;
        }

        ArrayList mappedItems = new ArrayList();
        for (Object item : source) {
            Map map = null;
            if (item instanceof Map) {
                map = (Map) item;
            }
            if (map != null) {
                mappedItems.add(map);
            }
        }

        ArrayList conversations = new ArrayList();
        for (Object item : mappedItems) {
            Map conv = (Map) item;
            Object idObj = conv.get((Object) "id");
            String id = (String) ((idObj instanceof String) ? idObj : null);
            Conversation conversation = null;
            if (id != null) {
                Object titleObj = conv.get((Object) "title");
                String title = (String) ((titleObj instanceof String) ? titleObj : null);
                if (title == null) {
                    title = "";
                }

                Object promptObj = conv.get((Object) "prompt");
                String prompt = (String) ((promptObj instanceof String) ? promptObj : null);
                if (prompt == null) {
                    prompt = "";
                }

                Object updObj = conv.get((Object) "updated");
                String updated = (String) ((updObj instanceof String) ? updObj : null);
                if (updated == null) {
                    updated = "";
                }

                Object turnsObj = conv.get((Object) "turns");
                Double d = null;
                // Only a Double counts, truncated toward zero, so 2.9 gives 2. Any other type
                // gives 0.
                if (turnsObj instanceof Double) {
                    d = (Double) turnsObj;
                }
                int turns = 0;
                if (d != null) {
                    turns = (int) d.doubleValue();
                }
                conversation = new Conversation(turns, id, title, prompt, updated);
            }
            if (conversation != null) {
                conversations.add(conversation);
            }
        }
        return conversations;
    }

    public ArrayList listEnvs() {
        Map result = requestJson("GET", "/api/v1/envs", null);
        Object objEnvs = result.get((Object) "envs");
        if (!(objEnvs instanceof List)) {
            objEnvs = null;
        }
        Iterable source = (List) objEnvs;
        List l = EmptyList.b;
        if (source == null) {
            source = l;
        }

        ArrayList mappedItems = new ArrayList();
        for (Object item : source) {
            Map map = null;
            if (item instanceof Map) {
                map = (Map) item;
            }
            if (map != null) {
                mappedItems.add(map);
            }
        }

        ArrayList envs = new ArrayList();
        for (Object item : mappedItems) {
            Map env = (Map) item;
            Object nameObj = env.get((Object) "name");
            String name = (String) ((nameObj instanceof String) ? nameObj : null);
            Env instance = null;
            // Entries without a string name are dropped. from and arch default to "".
            if (name != null) {
                Object fromObj = env.get((Object) "from");
                String from = (String) ((fromObj instanceof String) ? fromObj : null);
                if (from == null) {
                    from = "";
                }

                Object archObj = env.get((Object) "arch");
                String arch = (String) ((archObj instanceof String) ? archObj : null);
                if (arch == null) {
                    arch = "";
                }
                instance = new Env(name, from, arch);
            }
            if (instance != null) {
                envs.add(instance);
            }
        }
        return envs;
    }

    static {
        Pattern pattern = MediaType.c;
        // Carries no charset, so every body built in `buildRequest` gets "; charset=utf-8"
        // appended.
        jsonMediaType = PairingUtils.parseMediaType("application/json");
    }

    public static final MediaType jsonMediaType;
}
