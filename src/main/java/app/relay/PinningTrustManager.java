package app.relay;

import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Extended trust manager that pins the server by exact leaf fingerprint rather than by chain
 * validation. Every server check overload routes to checkPin, which hashes the first certificate
 * with SHA-256, encodes it as unpadded URL-safe Base64 and compares it with the expected pin. On a
 * match it runs the callback currently held in TlsConnector.handshakeContext, if one is set; on a
 * mismatch it throws PinMismatchException with the actual fingerprint. Client checks always fail
 * and no issuers are advertised.
 */
public final class PinningTrustManager extends X509ExtendedTrustManager {
    /**
     * Must be in the same unpadded URL-safe Base64 form as the computed fingerprint, since the
     * bytes are compared exactly.
     */
    public final String expectedPin;

    public PinningTrustManager(String expectedPin) {
        this.expectedPin = expectedPin;
    }

    // Accepts only a leaf certificate whose SHA-256 fingerprint equals the expected pin
    public final void checkPin(X509Certificate[] chain) throws CertificateException {
        String fingerprint;
        try {
            // A null or empty chain falls through to the no certificate error.
            if (chain != null) {
                X509Certificate leaf;
                if (chain.length == 0) {
                    leaf = null;
                } else {
                    leaf = chain[0];
                }
                if (leaf != null) {
                    byte[] encoded = leaf.getEncoded();
                    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                    byte[] digest = sha256.digest(encoded);
                    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
                    fingerprint = encoder.encodeToString(digest);

                    byte[] actualBytes = fingerprint.getBytes(Charsets.UTF_8);
                    byte[] expectedBytes = this.expectedPin.getBytes(Charsets.UTF_8);
                    // Constant-time comparison of the UTF-8 bytes; arrays of different length
                    // simply compare unequal.
                    if (MessageDigest.isEqual(actualBytes, expectedBytes)) {
                        // The callback runs only after a successful match, so it never runs for a
                        // rejected server.
                        Function0 callback = TlsConnector.handshakeContext.get();
                        if (callback != null) {
                            callback.invoke();
                        }
                        return;
                    }
                    throw new PinMismatchException(fingerprint);
                }
            }
            throw new CertificateException("no certificate");
        } catch (NoSuchAlgorithmException e) {
            // Rethrows the lookup failure unchecked, keeping CertificateException as the only
            // declared exception.
            throw sneakyThrow(e);
        }
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkPin(chain);
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        checkPin(chain);
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        checkPin(chain);
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        throw new CertificateException("a client");
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        throw new CertificateException("a client");
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("a client");
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
