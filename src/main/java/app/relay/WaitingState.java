package app.relay;

import app.collections.TerminalEvent;

/**
 * Immutable event carrying one on flag; instances are equal exactly when the flags match, and the
 * hash is the flag's Boolean hash, so equal events always hash alike.
 */
public final class WaitingState extends TerminalEvent {
    public final boolean on;

    public WaitingState(boolean on) {
        this.on = on;
    }

    public final String toString() {
        return "Waiting(on=" + this.on + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof WaitingState)) {
                return false;
            }
            WaitingState waitingState = (WaitingState) obj;
            if (!(this.on == waitingState.on)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.on);
    }
}
