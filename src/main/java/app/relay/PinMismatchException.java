/*
 * Certificate failure carrying the rejected leaf's fingerprint, both in the message and as a field
 * callers can read.
 */
package app.relay;

import java.security.cert.CertificateException;

public final class PinMismatchException extends CertificateException {
    public final String fingerprint;

    public PinMismatchException(String fingerprint) {
        super("the NAS presented another certificate (" + fingerprint + ")");
        this.fingerprint = fingerprint;
    }
}
