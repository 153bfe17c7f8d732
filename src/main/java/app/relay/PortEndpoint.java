package app.relay;

import java.util.Objects;

/**
 * A host-and-port endpoint; authority() returns the wrapped endpoint's host.
 */
public final class PortEndpoint extends Endpoint2 {
    public final Endpoint ep;

    public PortEndpoint(Endpoint ep) {
        this.ep = ep;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PortEndpoint)) {
            return false;
        }
        PortEndpoint other = (PortEndpoint) o;
        // Equality depends on the wrapped endpoint's own equals.
        if (!Objects.equals(ep, other.ep)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return ep.hashCode();
    }

    @Override
    public final String toString() {
        return "Port(ep=" + ep + ")";
    }
}
