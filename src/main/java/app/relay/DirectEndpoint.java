/*
 * Holds one URL as an EndpointCandidate with value semantics: two instances are equal exactly when
 * their URL strings are equal, and the hash is the URL's own string hash, so it can key sets and
 * maps.
 */
package app.relay;

import java.util.Objects;

/// An endpoint given as a full URL.
public final class DirectEndpoint extends EndpointCandidate {
    /**
     * Read by EndpointCandidate.authority(), which parses it with java.net.URI.
     */
    public final String url;

    public DirectEndpoint(String url) {
        this.url = url;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DirectEndpoint)) {
            return false;
        }
        DirectEndpoint other = (DirectEndpoint) o;
        if (!Objects.equals(url, other.url)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return url.hashCode();
    }

    @Override
    public final String toString() {
        return "Direct(url=" + url + ")";
    }
}
