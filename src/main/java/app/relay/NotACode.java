/*
 * A stateless singleton outcome: any two instances are equal and share one fixed hash code.
 */
package app.relay;

import common.PairOutcome;

/** The result when the input was not a code. */
public final class NotACode extends PairOutcome {
    /**
     * The single shared value callers can reuse instead of allocating new ones.
     */
    public static final NotACode INSTANCE = new NotACode();

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotACode)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return -1947097295;
    }

    public String toString() {
        return "NotACode";
    }
}
