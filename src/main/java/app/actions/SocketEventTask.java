/*
 * Applies a terminal WebSocket's open or close event to the activity; kind 0 handles open and any
 * other kind handles closing.
 */
package app.actions;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.WebSocket;
import com.telsavex.bucketcode.R;
import com.telsavex.bucketcode.TerminalActivity;

public final class SocketEventTask implements Runnable {
    public final int kind;
    public final TerminalActivity activity;
    public final WebSocket socket;

    public SocketEventTask(TerminalActivity activity, WebSocket socket, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.socket = socket;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TerminalActivity terminalActivity = this.activity;
                // Recording the socket first makes it the current connection that later close and
                // failure checks compare against.
                terminalActivity.connection = this.socket;
                terminalActivity.setStatus("");
                Pair pendingSize = terminalActivity.terminalSize;
                // A size stored by TerminalResizeTask before the socket opened is sent now; with
                // cols 80 and rows 24 the message is {"t":"size","cols":80,"rows":24}.
                if (pendingSize != null) {
                    WebSocket connection = this.socket;
                    connection.send("{\"t\":\"size\",\"cols\":" + ((Number) pendingSize.getFirst()).intValue() + ",\"rows\":" + ((Number) pendingSize.getSecond()).intValue() + "}");
                    return;
                }
                return;
            default:
                // Only the current socket may report a disconnect, and not while input is
                // disabled.
                if (this.activity.connection == this.socket) {
                    TerminalActivity activity = this.activity;
                    if (!activity.inputDisabled) {
                        String message = activity.getString(R.string.term_disconnected);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        activity.showError(message);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
