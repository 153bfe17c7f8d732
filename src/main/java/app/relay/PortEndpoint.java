/*
 * Wraps an Endpoint as an EndpointCandidate, and EndpointCandidate.authority() reads the
 * endpoint's host. Equality and hash defer wholly to the Endpoint, so two wrappers match when
 * their endpoints do.
 */
package app.relay;

import java.util.Objects;

public final class PortEndpoint extends EndpointCandidate {
    public final Endpoint endpoint;

    public PortEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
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
        if (!Objects.equals(endpoint, other.endpoint)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return endpoint.hashCode();
    }

    @Override
    public final String toString() {
        // Printed with the short label Port and the field name ep.
        return "Port(ep=" + endpoint + ")";
    }
}
