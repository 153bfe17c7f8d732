/*
 * Calls a server's browser API over HTTP, authenticating with a session cookie and, on methods
 * other than GET and HEAD, a CSRF token taken from `/api/v1/auth/me`. `sendRequest` is the core:
 * it reads the session from `sessionStore`, gets the CSRF token through `fetchIdentity` (cached in
 * `cachedSession` per session value), builds the call with `buildRequest`, and renews the session
 * once if it sees a 401. `requestJson` parses the reply as a JSON object. `startTerminal`,
 * `fetchAi`, `listConversations` and `listEnvs` build on it, turning loose maps into typed values
 * and dropping entries that lack their key string. `openWebSocket` sends the same Cookie and
 * Origin headers for a socket connection.
 */
package app.relay;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import app.collections.AppSupport;
import app.keys.KeyResult;
import app.notify.support.AppUtils;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import app.actions.TerminalSocketListener;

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
        this.baseUrl = StringsKt.trimEnd(baseUrl, '/');
    }

    /** Opens a WebSocket to [url]; the listener is wrapped in [SessionRetrySocketListener]
     *  only when [retryUnauthorized] is set. */
    public static WebSocket openWebSocket(String url, ApiClient client, TerminalSocketListener listener, String sessionValue, boolean retryUnauthorized) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        // listOfNotNull drops a null session value, so the header is either the fixed cookie alone
        // or both parts joined with "; ", for example "a=1" and "s=2" give "a=1; s=2".
        List cookieParts = CollectionsKt.listOfNotNull(new String[]{client.sessionCookie, sessionValue});
        builder.header("Cookie", CollectionsKt.joinToString(cookieParts, "; ", "", "", -1, "...", null));
        builder.header("Origin", client.baseUrl);
        Request request = builder.build();
        OkHttpClient httpClient = client.httpClient;
        // Without the wrapper the caller's listener is used directly and receives any unauthorized
        // failure itself.
        WebSocketListener socketListener = !retryUnauthorized ? listener : new SessionRetrySocketListener(listener, client, sessionValue, url);
        return httpClient.newWebSocket(request, socketListener);
    }

    /** Bit 4 of [defaults] drops the body, bit 8 asks for JSON instead of any type.
     *  Methods other than GET and HEAD carry the CSRF token; a 401 renews the
     *  session once and retries. */
    public static Pair sendRequest(ApiClient client, String method, String path, String body, int defaults) {
        byte[] responseBytes;
        String csrfToken;
        String requestBody = (defaults & 4) != 0 ? null : body;
        String acceptHeader = (defaults & 8) != 0 ? "application/json" : "*/*";
        KeyResult sessionStore = client.sessionStore;
        // The session is read once before the loop and afterwards replaced only by the value
        // `renewSession` returns for the stale one.
        String session = sessionStore.currentSession();
        boolean needsCsrf = !method.equals("GET") && !method.equals("HEAD");
        // At most two attempts. The first may renew the session, and the second either returns or
        // throws.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (!needsCsrf) {
                csrfToken = "";
            } else {
                // A null identity means `/auth/me` answered 401, so the session is stale. The
                // first attempt renews it and starts over (continue), while the second gives up
                // with an unauthenticated ApiException.
                Identity identity = client.fetchIdentity(session);
                if (identity == null) {
                    if (attempt != 0) {
                        throw new ApiException(401, "unauthenticated", "HTTP 401");
                    }
                    session = sessionStore.renewSession(session);
                    continue;
                }
                csrfToken = identity.csrf;
            }

            Response response;
            try {
                // Any IOException from building or executing the call becomes ApiException code 0
                // "unreachable", with an empty message if the exception has none.
                Request request = client.buildRequest(method, path, requestBody, session, acceptHeader, csrfToken);
                response = client.httpClient.newCall(request).execute();
            } catch (IOException e) {
                String message = e.getMessage();
                if (message == null) {
                    message = "";
                }
                throw new ApiException(0, "unreachable", message);
            }
            // The whole body is read into memory. If reading fails, the response is closed with
            // the error attached and the original Throwable propagates unwrapped.
            try {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    responseBytes = responseBody.bytes();
                } else {
                    responseBytes = new byte[0];
                }
            } catch (Throwable error) {
                try {
                    throw rethrow(error);
                } finally {
                    app.util.AppUtils.closeWithError(response, error);
                }
            }
            // The response is closed once the bytes are in hand. The status code is still read
            // afterwards because it belongs to the Response, not the body stream.
            response.close();
            int code = response.code();
            // Only a 401 on the first attempt falls through to renewal. Anything else either
            // returns (2xx) or is thrown as the ApiException built by `parseErrorResponse`, for
            // example 404, or a 401 on the second attempt.
            if (code != 401 || attempt != 0) {
                if (200 > code || code >= 300) {
                    throw AppSupport.parseErrorResponse(code, new String(responseBytes, Charsets.UTF_8));
                }
                // The Response in the pair is already closed, so callers use only its metadata and
                // the byte array.
                return new Pair(response, responseBytes);
            }
            // The renewed session is used by the next attempt, which also fetches a fresh identity
            // because the cache is keyed by session value.
            session = sessionStore.renewSession(session);
        }
        throw new ApiException(401, "unauthenticated", "HTTP 401");
    }

    /**
     * Builds the request for `baseUrl` + `path` with the same cookie joining as `openWebSocket`,
     * plus the Origin and Accept headers.
     */
    public Request buildRequest(String method, String path, String body, String sessionValue, String acceptHeader, String csrfToken) {
        Request.Builder builder = new Request.Builder();
        builder.url(baseUrl + path);
        List cookieParts = CollectionsKt.listOfNotNull(new String[]{sessionCookie, sessionValue});
        builder.header("Cookie", CollectionsKt.joinToString(cookieParts, "; ", "", "", -1, "...", null));
        builder.header("Origin", baseUrl);
        builder.header("Accept", acceptHeader);
        // An empty `acceptLanguage` omits the header rather than sending an empty value.
        if (acceptLanguage.length() > 0) {
            builder.header("Accept-Language", acceptLanguage);
        }
        // An empty token is how GET, HEAD and the `/auth/me` call itself go out without an
        // X-CSRF-Token header.
        if (csrfToken.length() > 0) {
            builder.header("X-CSRF-Token", csrfToken);
        }

        MediaType parsedMediaType = null;
        RequestBody requestBody = null;
        // A string body is encoded in the charset declared by `jsonMediaType`. "application/json"
        // declares none, so "; charset=utf-8" is appended and reparsed, giving UTF-8 bytes with
        // that content type. If the reparse threw, the media type would be left null.
        if (body != null) {
            MediaType mediaType = ApiClient.jsonMediaType;
            Charset charset = Charsets.UTF_8;
            if (mediaType != null) {
                Charset declaredCharset = mediaType.charset(null);
                if (declaredCharset == null) {
                    String withCharset = mediaType + "; charset=utf-8";
                    try {
                        parsedMediaType = MediaType.get(withCharset);
                    } catch (IllegalArgumentException ignored) {
                    }
                    mediaType = parsedMediaType;
                } else {
                    charset = declaredCharset;
                }
            }

            byte[] bytes = body.getBytes(charset);
            requestBody = RequestBody.create(bytes, mediaType);
        } else if (method.equals("POST") || method.equals("PUT")) {
            byte[] noBytes = new byte[0];
            requestBody = RequestBody.create(noBytes, ApiClient.jsonMediaType);
        }
        builder.method(method, requestBody);
        return builder.build();
    }

    public Map requestJson(String method, String path, String body) {
        // Flag 8 asks for JSON and keeps the body. Non-2xx answers and transport failures surface
        // as ApiException from `sendRequest`, and only the byte array is used here.
        byte[] bytes = (byte[]) sendRequest(this, method, path, body, 8).getSecond();
        // An empty reply, such as a 204, counts as an empty object instead of a parse error.
        if (bytes.length == 0) {
            return Collections.emptyMap();
        }
        try {
            return AppUtils.parseJsonObject(new String(bytes, Charsets.UTF_8));
        } catch (Exception e) {
            // Only a parse failure is reported as "bad_answer". The HTTP status has already been
            // checked by `sendRequest`.
            throw new ApiException(0, "bad_answer", "not JSON");
        }
    }

    /** `/auth/me`: role and CSRF token, cached per session value.
     * Returns null on 401. */
    public Identity fetchIdentity(String sessionValue) {
        // The volatile field is read once so the session key and identity come from the same Pair
        // even if another thread replaces it. `areEqual` also matches when both session values are
        // null.
        Pair cached = this.cachedSession;
        if (cached != null) {
            String cachedValue = (String) cached.getFirst();
            Identity cachedIdentity = (Identity) cached.getSecond();
            if (Intrinsics.areEqual(cachedValue, sessionValue)) {
                return cachedIdentity;
            }
        }
        Response response;
        try {
            // Sent with no CSRF token and no retry. A 401 is reported as null so that
            // `sendRequest` decides whether to renew.
            Request request = buildRequest("GET", "/api/v1/auth/me", null, sessionValue, "application/json", "");
            response = this.httpClient.newCall(request).execute();
        } catch (IOException e) {
            String message = e.getMessage();
            if (message == null) {
                message = "";
            }
            throw new ApiException(0, "unreachable", message);
        }
        byte[] bytes;
        try {
            ResponseBody body = response.body();
            if (body != null) {
                bytes = body.bytes();
            } else {
                bytes = new byte[0];
            }
        } catch (Throwable error) {
            try {
                throw rethrow(error);
            } finally {
                app.util.AppUtils.closeWithError(response, error);
            }
        }
        response.close();
        int code = response.code();
        // 401 is checked before the general status test so that it returns null instead of
        // throwing, and it is not cached.
        if (code == 401) {
            return null;
        }
        if (200 > code || code >= 300) {
            throw AppSupport.parseErrorResponse(code, new String(bytes, Charsets.UTF_8));
        }
        Map payload;
        try {
            payload = AppUtils.parseJsonObject(new String(bytes, Charsets.UTF_8));
        } catch (Exception e) {
            throw new ApiException(0, "bad_answer", "not JSON");
        }
        // A missing or non-string role or csrf becomes "". Such an identity is still cached, and
        // its empty token makes `buildRequest` omit the CSRF header.
        Object userObj = payload.get("user");
        Map user = userObj instanceof Map ? (Map) userObj : null;
        Object roleObj = user != null ? user.get("role") : null;
        String roleName = roleObj instanceof String ? (String) roleObj : null;
        Object csrfObj = payload.get("csrf");
        String csrf = csrfObj instanceof String ? (String) csrfObj : null;
        Identity identity = new Identity(roleName == null ? "" : roleName, csrf != null ? csrf : "");
        // The cache holds a single entry, so a different session value replaces the previous pair.
        this.cachedSession = new Pair(sessionValue, identity);
        return identity;
    }

    public TermSession startTerminal(StartRequest request) {
        // Each field is quoted as a JSON string value. Terminal size is always sent as 0 columns
        // and 0 rows, and the reply map is converted by `parseSession`.
        String envJson = AppUtils.quoteJson(request.env);
        String toolJson = AppUtils.quoteJson(request.tool);
        String dirJson = AppUtils.quoteJson(request.dir);
        String resumeJson = AppUtils.quoteJson(request.resume);
        Map jsonObject = requestJson("POST", "/api/v1/terminals", "{\"env\":" + envJson + ",\"tool\":" + toolJson + ",\"dir\":" + dirJson + ",\"resume\":" + resumeJson + ",\"cols\":0,\"rows\":0}");
        return AppSupport.parseSession(jsonObject);
    }

    /** Tools and folders listed by an environment's `/ai` endpoint. */
    public AiView fetchAi(String env) {
        // The env name is percent-encoded as one path segment, so characters like '/' cannot
        // change the route.
        Map result = requestJson("GET", "/api/v1/envs/" + app.util.AppUtils.percentEncode(env) + "/ai", null);
        Object toolsObj = result.get("tools");
        List folderList = null;
        // A missing or non-list "tools" value is treated as an empty list rather than an error.
        List tools = toolsObj instanceof List ? (List) toolsObj : null;

        Iterable source = tools;
        List empty = Collections.emptyList();
        if (source == null) {
            source = empty;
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

        ArrayList aiTools = new ArrayList();
        for (Object item : toolMaps) {
            Map tool = (Map) item;
            Object idObj = tool.get("id");
            AiTool aiTool = null;
            // Tools without a string id are skipped. The title falls back to the id, installed is
            // true only for exactly Boolean.TRUE, and version defaults to "".
            String toolId = (String) ((idObj instanceof String) ? idObj : null);
            if (toolId != null) {
                Object titleObj = tool.get("title");
                String title = (String) ((titleObj instanceof String) ? titleObj : null);
                if (title == null) {
                    title = toolId;
                }
                boolean isInstalled = Intrinsics.areEqual(tool.get("installed"), Boolean.TRUE);
                Object versionObj = tool.get("version");
                String version = (String) ((versionObj instanceof String) ? versionObj : null);
                if (version == null) {
                    version = "";
                }
                aiTool = new AiTool(toolId, title, isInstalled, version);
            }
            if (aiTool != null) {
                aiTools.add(aiTool);
            }
        }

        Object foldersObj = result.get("folders");
        if (foldersObj instanceof List) {
            folderList = (List) foldersObj;
        }
        // A missing or non-list "folders" becomes empty, and non-string entries are dropped in the
        // loop below.
        Iterable folderItems = (folderList != null) ? folderList : empty;

        ArrayList folders = new ArrayList();
        for (Object folderObj : folderItems) {
            String folder = (String) ((folderObj instanceof String) ? folderObj : null);
            if (folder != null) {
                folders.add(folder);
            }
        }

        return new AiView(aiTools, folders);
    }

    /** Conversation metadata of one tool in one directory. */
    public ArrayList listConversations(String env, String tool, String dir) {
        // Env and tool are percent-encoded as path segments, and dir is encoded as the value of
        // the "dir" query parameter.
        Map result = requestJson("GET", "/api/v1/envs/" + app.util.AppUtils.percentEncode(env) + "/ai/" + app.util.AppUtils.percentEncode(tool) + "/conversations?dir=" + app.util.AppUtils.percentEncode(dir), null);
        Object conversationsObj = result.get("conversations");
        if (!(conversationsObj instanceof List)) {
            conversationsObj = null;
        }
        Iterable source = (List) conversationsObj;
        List empty = Collections.emptyList();
        if (source == null) {
            source = empty;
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
            Map conversationMap = (Map) item;
            Object idObj = conversationMap.get("id");
            // Entries without a string id are skipped. Title, prompt and updated default to ""
            // when missing or not strings.
            String id = (String) ((idObj instanceof String) ? idObj : null);
            Conversation conversation = null;
            if (id != null) {
                Object titleObj = conversationMap.get("title");
                String title = (String) ((titleObj instanceof String) ? titleObj : null);
                if (title == null) {
                    title = "";
                }

                Object promptObj = conversationMap.get("prompt");
                String prompt = (String) ((promptObj instanceof String) ? promptObj : null);
                if (prompt == null) {
                    prompt = "";
                }

                Object updatedObj = conversationMap.get("updated");
                String updated = (String) ((updatedObj instanceof String) ? updatedObj : null);
                if (updated == null) {
                    updated = "";
                }

                // Only a Double value is accepted, so any other type leaves turns at 0. The cast
                // truncates, so 3.9 becomes 3.
                Object turnsObj = conversationMap.get("turns");
                Double turnsValue = null;
                if (turnsObj instanceof Double) {
                    turnsValue = (Double) turnsObj;
                }
                int turns = 0;
                if (turnsValue != null) {
                    turns = (int) turnsValue.doubleValue();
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
        Object envsObj = result.get("envs");
        if (!(envsObj instanceof List)) {
            envsObj = null;
        }
        Iterable source = (List) envsObj;
        List empty = Collections.emptyList();
        if (source == null) {
            source = empty;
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
            Map envMap = (Map) item;
            Object nameObj = envMap.get("name");
            // Environments need a string name to be kept. "from" and "arch" default to "" when
            // missing or not strings.
            String name = (String) ((nameObj instanceof String) ? nameObj : null);
            Env env = null;
            if (name != null) {
                Object fromObj = envMap.get("from");
                String from = (String) ((fromObj instanceof String) ? fromObj : null);
                if (from == null) {
                    from = "";
                }

                Object archObj = envMap.get("arch");
                String arch = (String) ((archObj instanceof String) ? archObj : null);
                if (arch == null) {
                    arch = "";
                }
                env = new Env(name, from, arch);
            }
            if (env != null) {
                envs.add(env);
            }
        }
        return envs;
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred at the call site as an unchecked type and the cast is erased, so the
        // original Throwable is thrown as-is. The declared return type only lets callers write
        // `throw rethrow(...)` for flow analysis.
        throw (T) thrown;
    }

    static {
        jsonMediaType = MediaType.get("application/json");
    }

    /**
     * Plain "application/json" with no charset parameter. It is used as-is for empty POST/PUT
     * bodies and gets "; charset=utf-8" added for string bodies in `buildRequest`.
     */
    public static final MediaType jsonMediaType;
}
