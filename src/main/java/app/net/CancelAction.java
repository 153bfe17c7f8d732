package app.net;

import java.io.IOException;
import java.net.Socket;

/** What a ListenerRegistry runs when its attempt is given up; mode 5 (TlsConnector) closes the
 *  attempt's socket. */
public final class CancelAction {
    public final int mode;
    public final Object target;

    public CancelAction(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    public final void execute() {
        try {
            ((Socket) this.target).close();
        } catch (IOException ignored) {
        }
    }
}
