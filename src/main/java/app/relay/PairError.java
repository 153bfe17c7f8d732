package app.relay;

/// Kinds of failure a relay request can end in.
public enum PairError {
    /**
     * Constant names appear in PairingException messages through string concatenation.
     */
    UNREACHABLE,
    CERTIFICATE,
    WRONG_CODE,
    UNPAIRED,
    LIMITED,
    NAS_DOWN,
    REFUSED,
    BAD_ANSWER,
    LAN,
    FULL,
    OTHER_PRODUCT,
    NO_ACTION,
    NO_TILES,
    NO_TILE,
    TILE_PORT,
    NO_SEND,
}
