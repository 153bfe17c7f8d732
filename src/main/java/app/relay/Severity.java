package app.relay;

/// How one live status dot reads.
public enum Severity {
    /**
     * Reordering these constants changes their ordinal() and compareTo results.
     */
    OK,
    WARN,
    ERROR,
}
