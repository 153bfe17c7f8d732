package app.relay;

import app.actions.TerminalSocketListener;
import app.collections.AppSupport;
import j5.g_2;
import k5.k;
import w4.t_2;
import w4.y_2;

/// Wraps a [TerminalSocketListener] and forwards its events. When the socket fails
/// with HTTP 401, it asks the owner's session store for a session and reopens the
/// socket once with it; that retry passes `false`, so a second 401 is not retried.
public final class PairingSocketListener extends AppSupport {
    private final TerminalSocketListener delegate;
    private final ApiClient owner;
    private final String key;
    private final String url;

    public PairingSocketListener(TerminalSocketListener delegate, ApiClient owner, String key, String url) {
        this.delegate = delegate;
        this.owner = owner;
        this.key = key;
        this.url = url;
    }

    @Override
    public void onOpen(y_2 webSocket, t_2 response) {
        this.delegate.onOpen(webSocket, response);
    }

    @Override
    public void onMessage(y_2 webSocket, String text) {
        this.delegate.onMessage(webSocket, text);
    }

    @Override
    public void onBinaryMessage(y_2 webSocket, k bytes) {
        this.delegate.onBinaryMessage(webSocket, bytes);
    }

    @Override
    public void onClosing(y_2 webSocket, int code, String reason) {
        this.delegate.onClosing(webSocket, code, reason);
    }

    @Override
    public void onClosed(y_2 webSocket, int code, String reason) {
    }

    @Override
    public void onFailure(g_2 webSocket, Exception error, t_2 response) {
        ApiClient owner = this.owner;
        TerminalSocketListener delegate = this.delegate;
        // Only a response carrying status 401 triggers the retry; a null response or any other
        // status goes straight to the delegate.
        if (response != null && response.e == 401) {
            String session;
            try {
                // If no session can be obtained, the delegate sees that exception with the
                // original response, not the socket's error.
                session = owner.sessionStore.obtainSession(this.key);
            } catch (Exception e) {
                delegate.onFailure(webSocket, e, response);
                return;
            }
            // The retry passes false, so a second 401 on the new socket is handed to the delegate
            // instead of retried again.
            ApiClient.openWebSocket(this.url, owner, delegate, session, false);
            return;
        }
        delegate.onFailure(webSocket, error, response);
    }
}
