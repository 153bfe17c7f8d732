/*
 * Accepts a TLS host when the server's leaf certificate is in the pin store, and otherwise defers
 * to the platform's default hostname check. Only the first peer certificate is looked at.
 */
package app.relay;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.messaging.PinStore;

public final class PinnedCertVerifier implements HostnameVerifier {
    /**
     * Queried with the leaf certificate on each verify call.
     */
    public final PinStore pins;

    public PinnedCertVerifier(PinStore pins) {
        this.pins = pins;
    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(host, "host");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(session, "session");
            // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
            // authenticated; that exception reaches the caller through the rethrow below instead
            // of becoming false.
            Certificate[] peerCertificates = session.getPeerCertificates();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(peerCertificates, "getPeerCertificates(...)");
            X509Certificate certificate = null;
            // An empty chain or a non-X.509 first entry leaves certificate null, so the pin check
            // is skipped and only the default verifier decides.
            Certificate firstCertificate = peerCertificates.length == 0 ? null : peerCertificates[0];
            if (firstCertificate instanceof X509Certificate) {
                certificate = (X509Certificate) firstCertificate;
            }
            // A pinned leaf certificate is accepted; otherwise fall back to the platform check.
            return (certificate != null && this.pins.isPinned(certificate)) || HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
