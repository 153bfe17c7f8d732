/*
 * Maps a current Server to an updated copy taken from an endpoint candidate. The kind field picks
 * the branch. Kind 0 expects a PortEndpoint and passes its endpoint host to Server.copyWith. Any
 * other kind expects a DirectEndpoint and passes its url. In both branches every other argument is
 * null, zero or false, and a target of the wrong type fails the cast.
 */
package app.devicekey;

import app.relay.DirectEndpoint;
import app.relay.EndpointCandidate;
import app.relay.PortEndpoint;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceUpdate implements Function1 {
    public final int kind;
    public final EndpointCandidate target;

    public DeviceUpdate(EndpointCandidate target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object input) {
        Server current = (Server) input;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(current, "it");
                return Server.copyWith(current, null, null, null, null, null, null, ((PortEndpoint) target).endpoint.host, 0, null, false, null, 0L, 2093055);
            default:
                Intrinsics.checkNotNullParameter(current, "it");
                return Server.copyWith(current, null, ((DirectEndpoint) target).url, null, null, null, null, null, 0, null, false, null, 0L, 2097023);
        }
    }
}
