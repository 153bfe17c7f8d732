/*
 * Connection state for one paired phone server: current endpoint, token, session, TLS connector, a
 * main relay and a map of further relays. reset closes every relay and clears all fields.
 * openSocket opens a TLS socket to the current endpoint with the current connector. The endpoint,
 * token, session and connector fields are volatile, so threads outside the synchronized reset see
 * the latest values.
 */
package app.devicekey;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import app.relay.Endpoint;
import app.relay.IdleSocketWatchdog;
import app.relay.PhoneRelay;
import app.relay.Session;
import app.relay.TlsConnector;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Connection state for a paired phone.
 */
public final class PhoneSession {
    public volatile Endpoint endpoint;
    public volatile String token;
    public volatile Session session;
    public volatile TlsConnector connector;
    public String label;
    public PhoneRelay relay;
    public final HashMap relays;
    public Pair lastConnection;

    public PhoneSession(String serverId) {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        this.label = "";
        this.relays = new HashMap<>();
    }

    public final synchronized void reset() {
        PhoneRelay mainRelay = this.relay;
        if (mainRelay != null) {
            mainRelay.close();
        }
        this.relay = null;
        // Relays in the map are closed before the map is cleared, so none is left open after
        // reset.
        for (PhoneRelay relay : (Iterable<PhoneRelay>) relays.values()) {
            relay.close();
        }
        relays.clear();
        this.endpoint = null;
        this.token = null;
        this.session = null;
        this.connector = null;
        this.label = "";
        this.lastConnection = null;
    }

    public final SSLSocket openSocket() {
        try {
            Endpoint endpoint = this.endpoint;
            if (endpoint == null) {
                // A missing endpoint or connector fails with an IOException, which sneakyThrow
                // passes on without declaring it.
                throw new IOException("no endpoint yet");
            }

            final TlsConnector connector = this.connector;
            if (connector == null) {
                throw new IOException("no phone key");
            }

            // Both timeouts are 15000 ms, and no listener registry is passed.
            Pair connection = connector.connect(endpoint, 15000, 15000, null);

            SSLSocket sslSocket = (SSLSocket) connection.getFirst();
            ((IdleSocketWatchdog) connection.getSecond()).cancelled = true;
            // The idle watchdog paired with the socket is marked cancelled before the socket is
            // handed to the caller.
            return sslSocket;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
