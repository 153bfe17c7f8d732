/*
 * Stateless singleton event; every PingState equals every other and all share one constant hash,
 * so extra instances behave like INSTANCE in comparisons.
 */
package app.relay;

import app.collections.TerminalEvent;

public final class PingState extends TerminalEvent {
    public static final PingState INSTANCE = new PingState();

    public final String toString() {
        return "Ping";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PingState)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return 811360129;
    }
}
