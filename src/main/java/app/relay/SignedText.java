/*
 * Holds two strings, list and sig. Two instances are equal only when both fields match
 * null-safely.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

/** A text together with its signature. */
public final class SignedText {
    public final String list;
    public final String sig;

    public SignedText(String list, String sig) {
        this.list = list;
        this.sig = sig;
    }

    /**
     * Uses Intrinsics.areEqual for both fields, so two nulls match.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SignedText)) {
            return false;
        }
        SignedText other = (SignedText) o;
        if (!Intrinsics.areEqual(list, other.list)) {
            return false;
        }
        if (!Intrinsics.areEqual(sig, other.sig)) {
            return false;
        }
        return true;
    }

    /**
     * Example: a list hash of 10 and a sig hash of 3 give 10 * 31 + 3 = 313.
     */
    public int hashCode() {
        int h = list.hashCode() * 31;
        return h + sig.hashCode();
    }

    public String toString() {
        return "SignedText(list=" + list + ", sig=" + sig + ")";
    }
}
