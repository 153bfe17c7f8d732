package app.devicekey;

import app.relay.DirectEndpoint;
import app.relay.EndpointCandidate;
import app.relay.PortEndpoint;

/**
 * Copies a registration, taking one field from the target. Kind 0 needs a PortEndpoint and uses
 * its host; other kinds need a DirectEndpoint and use its URL. A mismatch throws
 * ClassCastException.
 */
public final class DeviceUpdate implements h4.l_2 {
    public final int kind;
    public final EndpointCandidate target;

    public DeviceUpdate(EndpointCandidate target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object g(Object p0) {
        int i = this.kind;
        RegistrationRequest current = (RegistrationRequest) p0;
        switch (i) {
            case 0:
                i4.h_2.e(current, "it");
                return RegistrationRequest.copyWith(current, null, null, null, null, null, null, ((PortEndpoint) target).ep.host, 0, null, false, null, 0L, 2093055);
            default:
                i4.h_2.e(current, "it");
                return RegistrationRequest.copyWith(current, null, ((DirectEndpoint) target).url, null, null, null, null, null, 0, null, false, null, 0L, 2097023);
        }
    }
}
