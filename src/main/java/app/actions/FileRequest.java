/*
 * Performs one remote operation per instance, picked by kind, and returns its parsed result. Kind
 * 0 fetches a file's raw bytes from the bucket repository and returns them with their
 * Content-Type. Kind 1 fetches a project file as JSON and returns its size, path and text. The
 * default kind takes a Server and returns it, replaced by a copy when a newer signed address list
 * verifies. The two string fields are read differently by each kind.
 */
package app.actions;

import app.callbacks.ConsumerHandler;
import app.devicekey.Server;
import app.relay.AddressList;
import app.relay.ApiClient;
import app.relay.FileText;
import app.relay.NamedBytes;
import app.relay.RelayUtil;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.Response;

public final class FileRequest implements Function1 {

    public final String project;

    public final String path;

    /**
     * 0 raw file fetch, 1 JSON file fetch, any other value signed address list check.
     */
    public final int kind;

    public FileRequest(int kind, String project, String path) {
        this.project = project;
        this.path = path;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        int kind = this.kind;
        final String path = this.path;
        final String project = this.project;

        switch (kind) {
            case 0: {
                ApiClient apiClient = (ApiClient) input;
                Pair result = ApiClient.sendRequest(
                        apiClient,
                        "GET",
                        "/api/v1/svn/repos/bucket/" +
                                AppUtils.percentEncode(project) +
                                "/cat?path=" +
                                AppUtils.percentEncode(path),
                        null,
                        4);
                Response reply = (Response) result.getFirst();
                byte[] bytes = (byte[]) result.getSecond();
                // The Content-Type header is kept so the caller can decide how to show the bytes;
                // a missing header becomes an empty string.
                String contentType = reply.header("Content-Type");
                return new NamedBytes(contentType != null ? contentType : "", bytes);
            }
            case 1: {
                ApiClient apiClient = (ApiClient) input;
                String encodedProject = AppUtils.percentEncode(project);
                // Leading and trailing slashes are trimmed and empty segments dropped, so
                // "/src//main/" splits into src, "" and main, and only src and main are joined
                // with "/".
                Iterable segments = StringsKt.split(StringsKt.trim(path, '/'), new char[]{'/'}, false, 0);
                ArrayList nonEmptySegments = new ArrayList();
                for (Object part : segments) {
                    if (((String) part).length() > 0) {
                        nonEmptySegments.add(part);
                    }
                }
                Map json = apiClient.requestJson(
                        "GET",
                        "/api/v1/projects/" + encodedProject + "/files/" + CollectionsKt.joinToString(nonEmptySegments, "/", "", "", -1, "...", new ConsumerHandler(10)),
                        null);
                Object pathValue = json.get("path");
                String answerPath = pathValue instanceof String ? (String) pathValue : null;
                // The server's path wins; the requested path is the fallback when the reply has
                // none.
                String filePath = answerPath != null ? answerPath : path;
                Object sizeValue = json.get("size");
                // Only a Double is read as the size, truncated to a long, so 12.9 gives 12; a
                // missing or non-numeric size gives 0.
                Double sizeNumber = sizeValue instanceof Double ? (Double) sizeValue : null;
                long size = sizeNumber != null ? (long) sizeNumber.doubleValue() : 0L;
                Object textValue = json.get("text");
                String text = textValue instanceof String ? (String) textValue : null;
                if (text == null) {
                    text = "";
                }
                return new FileText(size, filePath, text);
            }
            default: {
                // Adopt the signed address list (list text in project, signature in path) only
                // when it is newer than the current one.
                Server server = (Server) input;
                Intrinsics.checkNotNullParameter(server, "s");
                byte[] signingKey = RelayUtil.base64UrlDecode(server.sign);
                // A signing key that does not decode leaves the server unchanged, and so does a
                // failed check on the next step.
                if (signingKey != null) {
                    AddressList signed = RelayUtil.verifyAndParse(signingKey, project, path);
                    if (signed != null) {
                        AddressList current = server.verifiedAddressList();
                        // An equal made value also wins, so a list with the same made as the
                        // current one replaces it; with no current list any verified one is taken.
                        if (current == null || signed.made >= current.made) {
                            server = Server.copyWith(server, null, null, null, null, project, path, null, 0, null, false, null, 0L, 2094079);
                        }
                    }
                }
                return server;
            }
        }
    }
}
