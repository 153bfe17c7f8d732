package app.actions;

import app.async.ByteStrings;
import app.bytes.ByteBlock;
import app.bytes.ByteSource;
import app.checks.Checks;
import app.collections.AppSupport;
import app.collections.TerminalEvent;
import app.http.Connection;
import app.http.ContentType;
import app.http.HttpReply;
import app.http.ReplyBody;
import app.http.util.TimeZoneHolder;
import app.messaging.TaskRunnable;
import app.notify.support.SupportUtils;
import app.relay.ExitInfo;
import app.relay.PingState;
import app.relay.ReadyState;
import app.relay.WaitingState;
import app.socket.ConnectionChannel;
import app.text.TextCharsets;
import app.util.AppUtils;
import com.telsavex.bucketcode.TerminalActivity;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * Each callback passes its UI work to the activity's main handler rather than touching the
 * activity directly.
 */
public final class TerminalSocketListener extends AppSupport {
    public final TerminalActivity activity;

    public TerminalSocketListener(TerminalActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public final void onClosing(Connection connection, int i, String str) {
        Checks.checkNotNullParameter(connection, "webSocket");
        TerminalActivity activity2 = this.activity;
        // SocketEventTask kind 1 shows the disconnected error only if this socket is still
        // current.
        activity2.mainHandler.post(new SocketEventTask(activity2, connection, 1));
    }

    @Override
    public final void onFailure(ConnectionChannel connection, Exception throwable, HttpReply response) {
        String message;
        String str = "";
        TerminalActivity activity2 = this.activity;
        if (response != null) {
            // Read the error body if possible; any failure leaves it empty.
            try {
                ReplyBody body = response.body;
                if (body != null) {
                    ByteSource source = body.source();
                    String text;
                    try {
                        ContentType contentType = body.contentType();
                        Charset charset;
                        // The charset comes from the reply's content type and falls back to UTF-8
                        // when none is given.
                        if (contentType == null || (charset = contentType.charset(TextCharsets.UTF_8)) == null) {
                            charset = TextCharsets.UTF_8;
                        }
                        text = source.decode(TimeZoneHolder.readString(source, charset));
                    } catch (Throwable readError) {
                        // The source is closed with the read error attached before the error is
                        // rethrown; the outer catch then leaves str as "".
                        AppUtils.closeFinally(source, readError);
                        throw readError;
                    }
                    source.close();
                    str = text;
                }
            } catch (Exception e) {
            }
            // The message is built from the status code even when the body came back empty.
            message = activity2.errorMessage(AppSupport.parseErrorResponse(response.code, str));
        } else {
            // A null reply gives a null message, so ConnectionCleanupTask clears the session
            // connection and shows the generic text.
            message = null;
        }

        // The reply is passed as the resource, and whether it is null decides if the session
        // connection is cleared.
        activity2.mainHandler.post(new ConnectionCleanupTask(activity2, connection, response, message, 0));
    }

    @Override
    public final void onMessage(Connection connection, String text) {
        TerminalEvent action;
        Checks.checkNotNullParameter(connection, "webSocket");

        parse: {
            Map json;
            try {
                json = SupportUtils.parseJsonObject(text);
            } catch (Exception e) {
                action = null;
                break parse;
            }
            Object type = json.get("t");
            if (Checks.areEqual(type, "ready")) {
                // Only a literal true counts; a missing or non-boolean value gives false.
                action = new ReadyState(Checks.areEqual(json.get("waiting"), true));
            } else if (Checks.areEqual(type, "waiting")) {
                action = new WaitingState(Checks.areEqual(json.get("on"), true));
            } else if (Checks.areEqual(type, "exit")) {
                Object codeValue = json.get("code");
                // A code of 1.0 becomes 1; a missing or non-numeric code stays null, and a missing
                // signal becomes "".
                Double code = codeValue instanceof Double ? (Double) codeValue : null;
                Integer exitCode = code != null ? Integer.valueOf((int) code.doubleValue()) : null;
                Object signalValue = json.get("signal");
                String signal = signalValue instanceof String ? (String) signalValue : null;
                action = new ExitInfo(exitCode, signal == null ? "" : signal, Checks.areEqual(json.get("lost"), true));
            } else if (Checks.areEqual(type, "ping")) {
                action = PingState.INSTANCE;
            } else {
                action = null;
            }
        }

        // The pong is sent here rather than on the main thread, and the ping is still posted
        // below.
        if (Checks.areEqual(action, PingState.INSTANCE)) {
            ((ConnectionChannel) connection).send(1, ByteStrings.encodeUtf8("{\"t\":\"pong\"}"));
        }

        TerminalActivity activity2 = this.activity;
        // Actions are posted even when null, including unknown message types.
        activity2.mainHandler.post(new TaskRunnable(5, activity2, action));
    }

    @Override
    public final void onBinaryMessage(Connection connection, ByteBlock byteString) {
        Checks.checkNotNullParameter(connection, "webSocket");
        // The frame is turned into a plain byte array before it is posted to the main thread.
        byte[] bytes = byteString.toByteArray();
        TerminalActivity activity2 = this.activity;
        activity2.mainHandler.post(new TaskRunnable(4, activity2, bytes));
    }

    @Override
    public final void onOpen(Connection connection, HttpReply response) {
        TerminalActivity activity2 = this.activity;
        // SocketEventTask kind 0 stores this connection and sends any size already known.
        activity2.mainHandler.post(new SocketEventTask(activity2, connection, 0));
    }
}
