package app.relay;

/// A failure carrying its kind, a detail text and a status code (callers also named it
/// RelayException). Unchecked, as Kotlin callers throw it from everywhere.
public final class PairingException extends RuntimeException {
    public final PairError kind;

    public final String detail;

    public final int code;

    public PairingException(PairError kind, String detail, int code) {
        // Message reads kind, code, then detail; for UNREACHABLE, 0 and "x" it is "UNREACHABLE 0
        // x".
        super(kind + " " + code + " " + detail);
        this.kind = kind;
        this.detail = detail;
        this.code = code;
    }

    public PairingException(PairError kind) {
        this(kind, "", 0);
    }

    public PairingException(PairError kind, String detail) {
        this(kind, detail, 0);
    }

    /// Uses an empty detail when bit 2 of `defaultsMask` is set; the code is always 0.
    public PairingException(PairError kind, String detail, int defaultsMask, int marker) {
        // A mask of 2 or 3 drops the detail; 0 or 1 keeps it.
        this(kind, (defaultsMask & 2) != 0 ? "" : detail, 0);
    }
}
