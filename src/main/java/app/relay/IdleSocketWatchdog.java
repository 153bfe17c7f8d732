package app.relay;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Closes a socket from outside once its deadline has passed.
 * <p>
 * {@code deadline} is absolute wall clock time; {@code cancelled} is checked before anything is closed or rescheduled.
 */
public final class IdleSocketWatchdog {
    // The deadline in wall-clock time.
    public volatile long deadline;

    public volatile boolean cancelled;
    public volatile boolean closed;

    public static final void closeWhenDue(IdleSocketWatchdog watchdog, Socket socket) {
        if (watchdog.cancelled) {
            return;
        }
        long remaining = watchdog.deadline - System.currentTimeMillis();
        if (remaining > 0) {
            TlsConnector.timeoutScheduler.schedule(new SocketCloseTask(watchdog, socket, 1), remaining, TimeUnit.MILLISECONDS);
        } else {
            watchdog.closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
