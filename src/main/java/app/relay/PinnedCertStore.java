/*
 * Holds the server certificate last recorded by its mode-0 CertTrustManager, a hostname verifier
 * that accepts every name, and a client built lazily on first access.
 */
package app.relay;

import java.security.cert.X509Certificate;

import app.actions.PanelAction;
import kotlin.Lazy;
import kotlin.LazyKt;

public final class PinnedCertStore {
    public volatile X509Certificate certificate;
    public final CertTrustManager trustManager = new CertTrustManager(0, this);

    public final AcceptAllHostnameVerifier hostnameVerifier;
    public final Lazy client;

    public PinnedCertStore() {
        this.hostnameVerifier = new AcceptAllHostnameVerifier();
        this.client = LazyKt.lazy(new PanelAction(4, this));
    }

}
