package app.keys;

import android.content.Context;

import app.devicekey.RelayManager;
import app.relay.Session;

/**
 * Kind 14: a device key pair as DeviceKeys reports it; publicKey is the X.509-encoded public key,
 * keyInfo where the pair is kept ("strongbox", "tee" or "software").
 * Kind 13: the session store ApiClient asks for the web session of one server; publicKey is the
 * Context, keyInfo the server id, and a session is handed out as "<cookie>=<value>".
 */
public final class KeyResult {
    public final int kind;
    public final Object publicKey;
    public final Object keyInfo;

    public KeyResult(int kind, Object publicKey, Object keyInfo) {
        this.kind = kind;
        this.publicKey = publicKey;
        this.keyInfo = keyInfo;
    }

    /** The cached session, or a new one when there is none. */
    public String currentSession() {
        return session(false);
    }

    /** A new session, after the server refused the one given. */
    public String renewSession(String refused) {
        return session(true);
    }

    private String session(boolean renew) {
        Session session = RelayManager.INSTANCE.fetchSession((Context) publicKey, (String) keyInfo, renew).getSecond();
        return session.cookie + "=" + session.value;
    }
}
