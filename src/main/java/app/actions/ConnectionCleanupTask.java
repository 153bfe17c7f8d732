/*
 * Runs cleanup after a connection ends, in one of two modes chosen by kind. Kind 0 reports a
 * terminal WebSocket failure on the activity, ignoring failures from sockets that are no longer
 * current. Any other kind copies bytes one way from a client socket to an upstream socket until
 * the stream ends or errors. It then hands both sockets and a shared AtomicBoolean to
 * PhoneRelay.closePair. The four generic fields are cast per mode, so the caller must pass
 * matching types.
 */
package app.actions;

import com.telsavex.bucketcode.R;
import com.telsavex.bucketcode.TerminalActivity;
import app.devicekey.RelayManager;
import app.relay.PhoneRelay;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.Response;
import okhttp3.WebSocket;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionCleanupTask implements Runnable {
    /**
     * 0 selects terminal failure handling; every other value selects the socket copy.
     */
    public final int kind;
    public final Object owner;
    public final Object peer;
    public final Closeable resource;
    public final Serializable reason;

    public ConnectionCleanupTask(Object owner, Object peer, Closeable resource, Serializable reason, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.peer = peer;
        this.resource = resource;
        this.reason = reason;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    TerminalActivity terminalActivity = (TerminalActivity) this.owner;
                    WebSocket connection = (WebSocket) this.peer;
                    WebSocket current = terminalActivity.connection;
                    // A failure from a socket that the activity has already replaced is dropped,
                    // so an old connection cannot put an error over a newer one.
                    if (current == connection || current == null) {
                        Response response = (Response) this.resource;
                        // With no HTTP reply, the address reached for this server's relay session
                        // is cleared, so the next attach looks for one again.
                        if (response == null) {
                            String server = terminalActivity.serverId;
                            if (server == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("server");
                                throw null;
                            }
                            RelayManager.INSTANCE.getSession(server).token = null;
                        }
                        String message = (String) this.reason;
                        // A null reason means no specific error text, so the generic disconnected
                        // string is shown.
                        if (message == null) {
                            message = terminalActivity.getString(R.string.term_disconnected);
                            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                        }
                        terminalActivity.showError(message);
                        return;
                    }
                    return;
                default:
                    PhoneRelay phoneRelay = (PhoneRelay) this.owner;
                    Socket client = (Socket) this.peer;
                    Socket upstream = (Socket) this.resource;
                    AtomicBoolean closed = (AtomicBoolean) this.reason;
                    InputStream inputStream = client.getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                    OutputStream outputStream = upstream.getOutputStream();
                    Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                    // Touches the relay only so that a null owner fails here with a
                    // NullPointerException before any copying.
                    phoneRelay.getClass();
                    byte[] buffer = new byte[32768];
                    try {
                        while (true) {
                            // read returns -1 at end of stream, ending the copy; each chunk of up
                            // to 32768 bytes is flushed at once so the upstream sees data without
                            // waiting for more.
                            int read = inputStream.read(buffer);
                            if (read < 0) {
                                break;
                            } else {
                                outputStream.write(buffer, 0, read);
                                outputStream.flush();
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    // Reached both at end of stream and after a swallowed IOException from read or
                    // write, so both sockets are passed on for closing either way.
                    PhoneRelay.closePair(closed, client, upstream);
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as socket I/O failures) unchanged from run().
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
