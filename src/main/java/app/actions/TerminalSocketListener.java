/*
 * Receives OkHttp WebSocket callbacks for a terminal session and forwards each to the activity by
 * posting a task on its handler, so the activity's state changes on the handler's thread. Open and
 * closing become SocketEventTask. Failures become ConnectionCleanupTask with a parsed error
 * message. Text frames are parsed into a TerminalEvent and binary frames are passed as raw bytes,
 * both through TaskRunnable. Ping frames are also answered with a pong directly on the socket.
 */
package app.actions;

import app.collections.AppSupport;
import app.collections.TerminalEvent;
import app.messaging.TaskRunnable;
import app.notify.support.AppUtils;
import app.relay.ExitInfo;
import app.relay.PingState;
import app.relay.ReadyState;
import app.relay.WaitingState;
import com.telsavex.bucketcode.TerminalActivity;

import java.nio.charset.Charset;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.Util;
import okio.BufferedSource;
import okio.ByteString;

public final class TerminalSocketListener extends WebSocketListener {
    public final TerminalActivity activity;

    public TerminalSocketListener(TerminalActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClosing(WebSocket connection, int code, String reason) {
        Intrinsics.checkNotNullParameter(connection, "webSocket");
        TerminalActivity activity = this.activity;
        // onClosing, not onClosed, triggers the disconnect check, so the message appears as soon
        // as the peer starts closing.
        activity.handler.post(new SocketEventTask(activity, connection, 1));
    }

    @Override
    public final void onFailure(WebSocket connection, Throwable throwable, Response response) {
        String message;
        String bodyText = "";
        TerminalActivity activity = this.activity;
        if (response != null) {
            // Read the error body if possible; any failure leaves it empty.
            try {
                ResponseBody body = response.body();
                if (body != null) {
                    BufferedSource source = body.source();
                    String text;
                    try {
                        MediaType contentType = body.contentType();
                        Charset charset;
                        // The charset comes from the Content-Type when it names one, else UTF-8;
                        // readBomAsCharset lets a byte-order mark override it.
                        if (contentType == null || (charset = contentType.charset(Charsets.UTF_8)) == null) {
                            charset = Charsets.UTF_8;
                        }
                        text = source.readString(Util.readBomAsCharset(source, charset));
                    } catch (Throwable readError) {
                        // The source is closed with the read error attached before the error is
                        // rethrown; the outer catch then leaves bodyText as "".
                        app.util.AppUtils.closeWithError(source, readError);
                        throw readError;
                    }
                    source.close();
                    bodyText = text;
                }
            } catch (Exception e) {
            }
            // The HTTP status and the body text are turned into a display message; an unreadable
            // or absent body is passed as "".
            message = activity.errorMessage(AppSupport.Companion.parseErrorResponse(response.code(), bodyText));
        } else {
            // A null reply gives a null message, so ConnectionCleanupTask forgets the address
            // reached for the session and shows the generic text.
            message = null;
        }

        // The reply is passed as the resource, and whether it is null decides if the reached
        // address is forgotten.
        activity.handler.post(new ConnectionCleanupTask(activity, connection, response, message, 0));
    }

    @Override
    public final void onMessage(WebSocket connection, String text) {
        TerminalEvent action;
        Intrinsics.checkNotNullParameter(connection, "webSocket");

        parse: {
            Map json;
            try {
                // Any text that is not a JSON object leaves action null, which is still posted
                // below.
                json = AppUtils.parseJsonObject(text);
            } catch (Exception e) {
                action = null;
                break parse;
            }
            Object type = json.get("t");
            if (Intrinsics.areEqual(type, "ready")) {
                // Flags count only when the JSON value is the boolean true; a missing field or the
                // string "true" gives false.
                action = new ReadyState(Intrinsics.areEqual(json.get("waiting"), true));
            } else if (Intrinsics.areEqual(type, "waiting")) {
                action = new WaitingState(Intrinsics.areEqual(json.get("on"), true));
            } else if (Intrinsics.areEqual(type, "exit")) {
                Object codeValue = json.get("code");
                Double code = codeValue instanceof Double ? (Double) codeValue : null;
                // The exit code is truncated to int, so 3.7 gives 3; a missing code stays null and
                // a missing signal becomes "".
                Integer exitCode = code != null ? Integer.valueOf((int) code.doubleValue()) : null;
                Object signalValue = json.get("signal");
                String signal = signalValue instanceof String ? (String) signalValue : null;
                action = new ExitInfo(exitCode, signal == null ? "" : signal, Intrinsics.areEqual(json.get("lost"), true));
            } else if (Intrinsics.areEqual(type, "ping")) {
                action = PingState.INSTANCE;
            } else {
                action = null;
            }
        }

        if (Intrinsics.areEqual(action, PingState.INSTANCE)) {
            // The pong goes out at once on the socket's thread, before the event is posted, so the
            // reply does not wait for the handler.
            connection.send("{\"t\":\"pong\"}");
        }

        TerminalActivity activity = this.activity;
        activity.handler.post(new TaskRunnable(5, activity, action));
    }

    @Override
    public final void onMessage(WebSocket connection, ByteString byteString) {
        Intrinsics.checkNotNullParameter(connection, "webSocket");
        // Binary frames are copied into a byte array and posted unchanged.
        byte[] bytes = byteString.toByteArray();
        TerminalActivity activity = this.activity;
        activity.handler.post(new TaskRunnable(4, activity, bytes));
    }

    @Override
    public final void onOpen(WebSocket connection, Response response) {
        TerminalActivity activity = this.activity;
        activity.handler.post(new SocketEventTask(activity, connection, 0));
    }
}
