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

/**
 * kind 0 fetches a file's raw bytes, kind 1 fetches a file as JSON text, and any other kind merges
 * a signed project and path into a Server.
 */
public final class FileRequest implements Function1 {

    public final String project;

    public final String path;

    public final int kind;

    public FileRequest(int kind, String project, String path) {
        this.project = project;
        this.path = path;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        int kind = this.kind;
        final String path = this.path;
        final String project = this.project;

        switch (kind) {
            case 0: {
                ApiClient apiClient = (ApiClient) obj;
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
                // A missing Content-Type becomes "", which the viewer does not treat as an image
                // or declared text, so it checks the bytes instead.
                String contentType = reply.header("Content-Type");
                return new NamedBytes(contentType != null ? contentType : "", bytes);
            }
            case 1: {
                ApiClient apiClient = (ApiClient) obj;
                String percentEncode = AppUtils.percentEncode(project);
                // Slashes at both ends are trimmed and empty segments dropped, so "/a//b/" becomes
                // the segments "a" and "b", joined as "a/b".
                Iterable splitBy = StringsKt.split(StringsKt.trim(path, '/'), new char[]{'/'}, false, 0);
                ArrayList arrayList = new ArrayList();
                for (Object part : splitBy) {
                    if (((String) part).length() > 0) {
                        arrayList.add(part);
                    }
                }
                Map requestJson = apiClient.requestJson(
                        "GET",
                        "/api/v1/projects/" + percentEncode + "/files/" + CollectionsKt.joinToString(arrayList, "/", "", "", -1, "...", new ConsumerHandler(10)),
                        null);
                Object pathValue = requestJson.get("path");
                String str2 = pathValue instanceof String ? (String) pathValue : null;
                // A missing or non-string "path" falls back to the requested path.
                String filePath = str2 != null ? str2 : path;
                Object sizeValue = requestJson.get("size");
                // JSON numbers arrive as Double; 12.0 becomes 12L by truncation, and a missing or
                // non-numeric size becomes 0.
                Double d = sizeValue instanceof Double ? (Double) sizeValue : null;
                long size = d != null ? (long) d.doubleValue() : 0L;
                Object textValue = requestJson.get("text");
                String str3 = textValue instanceof String ? (String) textValue : null;
                // A missing or non-string "text" becomes an empty string.
                if (str3 == null) {
                    str3 = "";
                }
                return new FileText(size, filePath, str3);
            }
            default: {
                // Adopt the signed project and path only when the signature is newer than the current one.
                Server server = (Server) obj;
                Intrinsics.checkNotNullParameter(server, "s");
                byte[] base64UrlDecode = RelayUtil.base64UrlDecode(server.sign);
                // A signature that does not decode leaves the server unchanged, and so does a
                // failed check on the next step.
                if (base64UrlDecode != null) {
                    AddressList verifyAndParse = RelayUtil.verifyAndParse(base64UrlDecode, project, path);
                    if (verifyAndParse != null) {
                        AddressList current = server.decodeCert();
                        // The comparison is >=, so a signature made at the same time as the
                        // current one is also adopted; with no current certificate it is always
                        // adopted.
                        if (current == null || verifyAndParse.made >= current.made) {
                            server = Server.copyWith(server, null, null, null, null, project, path, null, 0, null, false, null, 0L, 2094079);
                        }
                    }
                }
                return server;
            }
        }
    }
}
