/*
 * Immutable pair of an up flag and a set of kinds, with value equality over both.
 */
package app.relay;

import java.util.Set;

public final class RelayState {
    public final boolean up;
    /**
     * Declared as Object even though the constructor only accepts a Set. equals and hashCode
     * therefore use Set semantics, where order does not matter.
     */
    public final Object kinds;

    public RelayState(boolean up, Set kinds) {
        this.up = up;
        this.kinds = kinds;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RelayState)) {
            return false;
        }
        RelayState other = (RelayState) o;
        if (up != other.up) {
            return false;
        }
        if (!kinds.equals(other.kinds)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int h = Boolean.hashCode(up) * 31;
        return h + kinds.hashCode();
    }

    public String toString() {
        return "State(up=" + up + ", kinds=" + kinds + ")";
    }
}
