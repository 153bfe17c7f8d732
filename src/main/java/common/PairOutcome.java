package common;

/** What a scanned pairing QR code turned out to be: OursPayload, OtherApp or NotACode. */
public abstract class PairOutcome {
}
