package app.relay;

import java.net.URI;

/// Where to dial: either a host and port, or a full URL used as-is.
public abstract class EndpointCandidate {
    /// The endpoint's authority: the host of a port endpoint, else the URL's raw
    /// authority, falling back to the whole URL when it has none or does not parse.
    public final String authority() {
        // A port endpoint has no URL to parse, so its host is returned directly.
        if (this instanceof PortEndpoint) {
            return ((PortEndpoint) this).endpoint.host;
        }
        if (!(this instanceof DirectEndpoint)) {
            // Any subclass other than the two above ends here.
            throw new kotlin.NoWhenBranchMatchedException();
        }
        String result;
        String url = ((DirectEndpoint) this).url;
        try {
            URI uri = new URI(url);
            String authority = uri.getRawAuthority();
            result = authority != null ? authority : url;
        } catch (Exception e) {
            result = url;
        }
        return result;
    }
}
