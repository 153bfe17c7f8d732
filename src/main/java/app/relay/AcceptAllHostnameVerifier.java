/*
 * Hostname verifier that lets every TLS session pass, whatever host name and session it is given.
 */
package app.relay;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // accepts every host name
        return true;
    }
}
