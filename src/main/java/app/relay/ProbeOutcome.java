/*
 * Six outcome values. Their ordinals follow this declaration order, with ANSWERED as 0.
 */
package app.relay;

public enum ProbeOutcome {
    ANSWERED,
    REFUSED,
    NO_ANSWER,
    OTHER_CERT,
    NOT_FOUND,
    NO_ROUTE;

    private ProbeOutcome() {
    }
}
