/*
 * Runnable that hands its watchdog and socket to IdleSocketWatchdog.closeWhenDue, which closes the
 * socket once the deadline has passed or schedules another task for the time left. Both kind
 * values take the same path.
 */
package app.relay;

import java.net.Socket;

public final class SocketCloseTask implements Runnable {

    public final int kind;
    public final IdleSocketWatchdog watchdog;
    public final Socket socket;

    public SocketCloseTask(IdleSocketWatchdog watchdog, Socket socket, int kind) {
        this.kind = kind;
        this.watchdog = watchdog;
        this.socket = socket;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                IdleSocketWatchdog.closeWhenDue(this.watchdog, this.socket);
                return;
            default:
                IdleSocketWatchdog.closeWhenDue(this.watchdog, this.socket);
                return;
        }
    }
}
