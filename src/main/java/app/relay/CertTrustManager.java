package app.relay;

import app.messaging.PinStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.X509TrustManager;

public final class CertTrustManager implements X509TrustManager {
    public final int mode;
    public final Object owner;

    public CertTrustManager(int i, Object obj) {
        this.mode = i;
        this.owner = obj;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] x509CertificateArr, String text) throws CertificateException {
        switch (this.mode) {
            case 0:
                throw new CertificateException("no client certificates");
            default:
                throw new CertificateException("no client certificates");
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] x509CertificateArr, String text) throws CertificateException {
        String encodeToString;
        X509Certificate x509Certificate2;
        try {
            switch (this.mode) {
                case 0:
                    PinnedCertStore pinnedCertStore = (PinnedCertStore) this.owner;
                    if (x509CertificateArr.length == 0) {
                        x509Certificate2 = null;
                    } else {
                        x509Certificate2 = x509CertificateArr[0];
                    }
                    if (x509Certificate2 == null) {
                        throw new CertificateException("no certificate");
                    }
                    pinnedCertStore.certificate = x509Certificate2;
                    return;
                default:
                    PinStore pinStore = (PinStore) this.owner;
                    if (x509CertificateArr.length == 0) {
                        throw new CertificateException("no certificate");
                    }
                    boolean isTrusted = pinStore.isPinned(x509CertificateArr[0]);
                    try {
                        if (!isTrusted) {
                            X509TrustManager trustManager = (X509TrustManager) pinStore.trustManager;
                            if (trustManager == null) {
                                throw new CertificateException("no trust store");
                            }
                            trustManager.checkServerTrusted(x509CertificateArr, text);
                            return;
                        }
                        return;
                    } catch (CertificateException e) {
                        // not trusted: report the SHA-256 fingerprint of the presented certificate
                        byte[] encoded = x509CertificateArr[0].getEncoded();
                        MessageDigest instance = MessageDigest.getInstance("SHA-256");
                        byte[] digest = instance.digest(encoded);
                        encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
                        throw new PinMismatchException(encodeToString);
                    }
            }
        } catch (NoSuchAlgorithmException exception) {
            throw sneakyThrow(exception);
        }
    }

    public final X509Certificate[] getAcceptedIssuers() {
        X509TrustManager x509TrustManager;
        switch (this.mode) {
            case 0:
                return new X509Certificate[0];
            default:
                PinStore pinStore = (PinStore) this.owner;
                x509TrustManager = (X509TrustManager) pinStore.trustManager;
                if (x509TrustManager != null) {
                    X509Certificate[] acceptedIssuers = x509TrustManager.getAcceptedIssuers();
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
        throw (T) thrown;
    }
}
