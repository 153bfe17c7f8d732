/*
 * Sits between OkHttp's web socket callbacks and a TerminalSocketListener. Open, message, closing
 * and closed events pass straight through, and only onFailure adds logic. A failure whose response
 * carries HTTP 401 becomes a session renewal through the owner's session store, followed by
 * ApiClient.openWebSocket on the same URL and delegate. Any other failure, or one with no
 * response, reaches the delegate unchanged.
 */
package app.relay;

import app.actions.TerminalSocketListener;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/// Wraps a [TerminalSocketListener] and forwards its events. When the socket fails
/// with HTTP 401, it asks the owner's session store for a session and reopens the
/// socket once with it; that retry passes `false`, so a second 401 is not retried.
public final class SessionRetrySocketListener extends WebSocketListener {
    private final TerminalSocketListener delegate;
    private final ApiClient owner;
    /**
     * Passed to renewSession on a 401. It is final, so a renewal always starts from the value
     * given at construction.
     */
    private final String sessionValue;
    /**
     * Reused unchanged as the target when the socket is reopened after a 401.
     */
    private final String url;

    public SessionRetrySocketListener(TerminalSocketListener delegate, ApiClient owner, String sessionValue, String url) {
        this.delegate = delegate;
        this.owner = owner;
        this.sessionValue = sessionValue;
        this.url = url;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        this.delegate.onOpen(webSocket, response);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        this.delegate.onMessage(webSocket, text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        this.delegate.onMessage(webSocket, bytes);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        this.delegate.onClosing(webSocket, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        this.delegate.onClosed(webSocket, code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        ApiClient owner = this.owner;
        TerminalSocketListener delegate = this.delegate;
        // OkHttp gives a null response when the failure came without an HTTP answer, so such a
        // failure cannot be a 401 and is forwarded as is.
        if (response != null && response.code() == 401) {
            String session;
            try {
                session = owner.sessionStore.renewSession(this.sessionValue);
            } catch (Exception e) {
                // If renewal throws, the delegate gets the renewal's exception instead of the
                // original error, paired with the 401 response.
                delegate.onFailure(webSocket, e, response);
                return;
            }
            // The delegate is not told of this failure; instead it is handed to openWebSocket
            // together with the renewed session.
            ApiClient.openWebSocket(this.url, owner, delegate, session, false);
            return;
        }
        delegate.onFailure(webSocket, error, response);
    }
}
