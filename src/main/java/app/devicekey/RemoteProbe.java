/*
 * Works as a two-argument function that takes a candidate and a listener registry and returns a
 * ProbeOutcome. The outcome starts as REFUSED and becomes ANSWERED only on status 200 or 409.
 * Exceptions from connecting or requesting become outcomes through RelayUtil.classifyError or the
 * watchdog check. Other throwables escape unchecked through sneakyThrow.
 */
package app.devicekey;

import javax.net.ssl.SSLSocket;

import app.messaging.PinStore;
import app.relay.DirectEndpoint;
import app.relay.Endpoint;
import app.relay.EndpointCandidate;
import app.relay.IdleSocketWatchdog;
import app.relay.ListenerRegistry;
import app.relay.PortEndpoint;
import app.relay.ProbeOutcome;
import app.relay.RelayUtil;
import app.relay.ServerApi;
import app.relay.TlsConnector;
import app.util.AppUtils;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Probes one endpoint candidate by requesting the device's "/remote" path. A 200 or 409 answer counts as
 * answered; a port endpoint is asked over a TLS socket, a direct URL with a GET request.
 */
public final class RemoteProbe implements Function2 {
    public final TlsConnector connector;
    public final Server server;
    public final String authToken;
    public final PinStore trust;

    public RemoteProbe(TlsConnector connector, Server server, String authToken, PinStore trust) {
        this.connector = connector;
        this.server = server;
        this.authToken = authToken;
        this.trust = trust;
    }

    @Override
    public final Object invoke(Object rawTarget, Object rawAttempt) {
        try {
            ProbeOutcome outcome = ProbeOutcome.REFUSED;
            ProbeOutcome answered = ProbeOutcome.ANSWERED;
            TlsConnector connector = this.connector;
            Server server = this.server;
            String authToken = this.authToken;
            PinStore trust = this.trust;
            EndpointCandidate target = (EndpointCandidate) rawTarget;
            ListenerRegistry attempt = (ListenerRegistry) rawAttempt;
            Intrinsics.checkNotNullParameter(target, "t");
            Intrinsics.checkNotNullParameter(attempt, "attempt");
            if (target instanceof PortEndpoint) {
                Intrinsics.checkNotNull(connector);
                Endpoint ep = ((PortEndpoint) target).endpoint;
                String base = server.base;
                // LAN endpoints get 800 ms to connect and others 9000 ms; the second timeout is
                // 9000 ms either way.
                int connectTimeout = ep.lan ? 800 : 9000;
                Intrinsics.checkNotNullParameter(base, "base");
                IdleSocketWatchdog watchdog = null;
                try {
                    Pair connected = connector.connect(ep, connectTimeout, 9000, attempt);
                    SSLSocket socket = (SSLSocket) connected.getFirst();
                    watchdog = (IdleSocketWatchdog) connected.getSecond();
                    int code;
                    try {
                        code = app.notify.support.AppUtils.writeRequestAndReadStatusCode(socket,
                                RelayUtil.buildRemoteRequest(ep.serverName, base, authToken));
                    } catch (Throwable exchangeError) {
                        // On a failed exchange, the socket is closed through closeWithError and
                        // the error is rethrown to the catch below for classification.
                        AppUtils.closeWithError(socket, exchangeError);
                        throw exchangeError;
                    }
                    // Any other status, for example 401 or 404, leaves the outcome REFUSED.
                    if (code == 200 || code == 409) {
                        outcome = answered;
                    }
                    socket.close();
                    return outcome;
                } catch (Exception e) {
                    // A failure after the watchdog closed the socket counts as NO_ANSWER; other
                    // failures are classified from the exception.
                    return watchdog != null && watchdog.closed ? ProbeOutcome.NO_ANSWER : RelayUtil.classifyError(e);
                } finally {
                    if (watchdog != null) {
                        // The watchdog is cancelled on every exit, including the successful
                        // return.
                        watchdog.cancelled = true;
                    }
                }
            }
            // Only PortEndpoint and DirectEndpoint are handled; any other candidate type throws
            // NoWhenBranchMatchedException.
            if (!(target instanceof DirectEndpoint)) {
                throw new NoWhenBranchMatchedException();
            }
            ServerApi api = RelayManager.serverApi;
            String url = ((DirectEndpoint) target).url;
            // Trailing slashes are trimmed from the url, so a url "u/" with base "/b" becomes
            // "u/b/remote", not "u//b/remote".
            String base = server.base;
            // A null host counts as not private and gets the 6000 ms timeout.
            String host = RelayUtil.hostOf(url);
            // Private hosts get the shorter timeout.
            int timeout = host != null && RelayUtil.isPrivateHost(host) ? 3000 : 6000;
            Intrinsics.checkNotNullParameter(base, "base");
            try {
                // A request failure is classified into an outcome instead of propagating.
                // Raw IOExceptions are rethrown so classifyError can tell them apart.
                int code = api.request("GET", StringsKt.trimEnd(url, '/') + base + "/remote", trust,
                        authToken, null, null, timeout, "application/json", true).code;
                if (code == 200 || code == 409) {
                    outcome = answered;
                }
            } catch (Exception e) {
                outcome = RelayUtil.classifyError(e);
            }
            return outcome;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
