package app.actions;

import app.async.ByteStrings;
import app.checks.Checks;
import app.core.BucketsState;
import app.http.Connection;
import app.socket.ConnectionChannel;
import com.telsavex.bucketcode.TerminalActivity;

public final class TerminalResizeTask implements Runnable {
    public final int cols;
    public final int rows;
    public final TerminalActivity activity;

    public TerminalResizeTask(TerminalActivity terminalActivity, int cols, int rows) {
        this.activity = terminalActivity;
        this.cols = cols;
        this.rows = rows;
    }

    @Override
    public final void run() {
        TerminalActivity activity = this.activity;
        // Return when the stored size already equals this one, so an unchanged size never sends
        // another size frame.
        if (Checks.areEqual(activity.terminalClient, new BucketsState(Integer.valueOf(this.cols), Integer.valueOf(this.rows)))) {
            return;
        }
        // The size is stored even with no connection yet; SocketEventTask sends the stored size
        // once the socket opens.
        activity.terminalClient = new BucketsState(Integer.valueOf(this.cols), Integer.valueOf(this.rows));
        Connection connection = activity.connection;
        if (connection != null) {
            ((ConnectionChannel) connection).send(1, ByteStrings.encodeUtf8("{\"t\":\"size\",\"cols\":" + this.cols + ",\"rows\":" + this.rows + "}"));
        }
    }
}
