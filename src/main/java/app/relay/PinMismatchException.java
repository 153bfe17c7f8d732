package app.relay;

import java.security.cert.CertificateException;

public final class PinMismatchException extends CertificateException {
    public final String fingerprint;

    public PinMismatchException(String str) {
        super("the NAS presented another certificate (" + str + ")");
        this.fingerprint = str;
    }
}
