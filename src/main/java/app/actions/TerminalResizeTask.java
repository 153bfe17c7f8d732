/*
 * Records a new terminal size on the activity and sends it over the open WebSocket, if any.
 */
package app.actions;

import com.telsavex.bucketcode.TerminalActivity;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.WebSocket;

public final class TerminalResizeTask implements Runnable {
    public final int cols;
    public final int rows;
    public final TerminalActivity activity;

    public TerminalResizeTask(TerminalActivity activity, int cols, int rows) {
        this.activity = activity;
        this.cols = cols;
        this.rows = rows;
    }

    @Override
    public final void run() {
        TerminalActivity activity = this.activity;
        // An unchanged size sends nothing.
        if (Intrinsics.areEqual(activity.terminalSize, new Pair(Integer.valueOf(this.cols), Integer.valueOf(this.rows)))) {
            return;
        }
        // Stored even with no connection, so the open handler can send it once the socket is
        // ready.
        activity.terminalSize = new Pair(Integer.valueOf(this.cols), Integer.valueOf(this.rows));
        WebSocket connection = activity.connection;
        if (connection != null) {
            // Same message format as the open handler sends.
            connection.send("{\"t\":\"size\",\"cols\":" + this.cols + ",\"rows\":" + this.rows + "}");
        }
    }
}
