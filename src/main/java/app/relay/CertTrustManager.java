package app.relay;

import app.messaging.PinStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.X509TrustManager;

/**
 * X509 trust manager with two behaviours picked by mode, each expecting a different owner object.
 * Mode 0 works with a PinnedCertStore: it accepts any server chain that has a first certificate
 * and stores that certificate in the store. Any other mode works with a PinStore: a pinned leaf is
 * accepted, otherwise the store's own trust manager decides, and any rejection becomes a
 * PinMismatchException carrying the leaf's SHA-256 fingerprint. Client certificates are refused in
 * every mode.
 */
public final class CertTrustManager implements X509TrustManager {
    /**
     * 0 selects the PinnedCertStore behaviour; every other value selects the PinStore behaviour.
     */
    public final int mode;
    /**
     * Cast to PinnedCertStore or PinStore according to mode, so an owner of the wrong type fails
     * with ClassCastException at the first server check.
     */
    public final Object owner;

    public CertTrustManager(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Both branches throw, so this manager never accepts a client chain.
        switch (this.mode) {
            case 0:
                throw new CertificateException("no client certificates");
            default:
                throw new CertificateException("no client certificates");
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        String fingerprint;
        X509Certificate leaf;
        try {
            switch (this.mode) {
                case 0:
                    PinnedCertStore pinnedCertStore = (PinnedCertStore) this.owner;
                    if (chain.length == 0) {
                        leaf = null;
                    } else {
                        leaf = chain[0];
                    }
                    if (leaf == null) {
                        throw new CertificateException("no certificate");
                    }
                    // No validation happens in this mode; the leaf is only recorded, replacing any
                    // certificate stored earlier.
                    pinnedCertStore.certificate = leaf;
                    return;
                default:
                    PinStore pinStore = (PinStore) this.owner;
                    if (chain.length == 0) {
                        throw new CertificateException("no certificate");
                    }
                    // A pinned leaf ends the check at once without consulting the fallback trust
                    // manager.
                    boolean isTrusted = pinStore.isPinned(chain[0]);
                    try {
                        if (!isTrusted) {
                            X509TrustManager trustManager = pinStore.trustManager;
                            if (trustManager == null) {
                                // This exception is thrown inside the try, so the catch below
                                // turns a missing trust store into a PinMismatchException as well.
                                throw new CertificateException("no trust store");
                            }
                            trustManager.checkServerTrusted(chain, authType);
                            return;
                        }
                        return;
                    } catch (CertificateException e) {
                        // not trusted: report the SHA-256 fingerprint of the presented certificate
                        byte[] encoded = chain[0].getEncoded();
                        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                        byte[] digest = sha256.digest(encoded);
                        // URL-safe Base64 without padding, so the 32-byte digest becomes a
                        // 43-character string.
                        fingerprint = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
                        throw new PinMismatchException(fingerprint);
                    }
            }
        } catch (NoSuchAlgorithmException e) {
            // Rethrows the lookup failure unchecked, so the method signature keeps declaring only
            // CertificateException.
            throw sneakyThrow(e);
        }
    }

    public final X509Certificate[] getAcceptedIssuers() {
        X509TrustManager trustManager;
        switch (this.mode) {
            case 0:
                return new X509Certificate[0];
            default:
                PinStore pinStore = (PinStore) this.owner;
                // Reports the fallback trust manager's issuers, or an empty array when there is
                // none or it returns null.
                trustManager = pinStore.trustManager;
                if (trustManager != null) {
                    X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
                    if (acceptedIssuers != null) {
                        return acceptedIssuers;
                    }
                }
                return new X509Certificate[0];
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception propagates unchanged and
        // no return value is ever produced.
        throw (T) thrown;
    }
}
