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

public final class PinningTrustManager extends X509ExtendedTrustManager {
    public final String expectedPin;

    public PinningTrustManager(String expectedPin) {
        this.expectedPin = expectedPin;
    }

    // Accepts only a leaf certificate whose SHA-256 fingerprint equals the expected pin
    public final void checkPin(X509Certificate[] x509CertificateArr) throws CertificateException {
        String str;
        try {
            if (x509CertificateArr != null) {
                X509Certificate x509Certificate;
                if (x509CertificateArr.length == 0) {
                    x509Certificate = null;
                } else {
                    x509Certificate = x509CertificateArr[0];
                }
                if (x509Certificate != null) {
                    byte[] encoded = x509Certificate.getEncoded();
                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                    byte[] digest = instance.digest(encoded);
                    Base64.Encoder withoutPadding = Base64.getUrlEncoder().withoutPadding();
                    str = withoutPadding.encodeToString(digest);

                    byte[] bytes = str.getBytes(Charsets.UTF_8);
                    byte[] bytes2 = this.expectedPin.getBytes(Charsets.UTF_8);
                    if (MessageDigest.isEqual(bytes, bytes2)) {
                        Function0 callback = (Function0) TlsConnector.handshakeContext.get();
                        if (callback != null) {
                            callback.invoke();
                        }
                        return;
                    }
                    throw new PinMismatchException(str);
                }
            }
            throw new CertificateException("no certificate");
        } catch (NoSuchAlgorithmException exception) {
            throw sneakyThrow(exception);
        }
    }

    public final void checkServerTrusted(X509Certificate[] certs, String s) throws CertificateException {
        checkPin(certs);
    }

    public final void checkServerTrusted(X509Certificate[] certs, String s, Socket socket) throws CertificateException {
        checkPin(certs);
    }

    public final void checkServerTrusted(X509Certificate[] certs, String s, SSLEngine sslEngine) throws CertificateException {
        checkPin(certs);
    }

    public final void checkClientTrusted(X509Certificate[] certs, String s, Socket socket) throws CertificateException {
        throw new CertificateException("a client");
    }

    public final void checkClientTrusted(X509Certificate[] certs, String s, SSLEngine sslEngine) throws CertificateException {
        throw new CertificateException("a client");
    }

    public final void checkClientTrusted(X509Certificate[] certs, String s) throws CertificateException {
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
