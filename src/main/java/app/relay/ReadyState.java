/*
 * Immutable event carrying a single waiting flag; two instances are equal exactly when their flags
 * match, and the hash is the flag's Boolean hash, so true and false map to two fixed values.
 */
package app.relay;

import app.collections.TerminalEvent;

public final class ReadyState extends TerminalEvent {
    public final boolean waiting;

    public ReadyState(boolean waiting) {
        this.waiting = waiting;
    }

    public final String toString() {
        return "Ready(waiting=" + this.waiting + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof ReadyState)) {
                return false;
            }
            ReadyState readyState = (ReadyState) obj;
            if (!(this.waiting == readyState.waiting)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.waiting);
    }
}
