/*
 * Immutable value pairing a success flag with a text, with equality, hashing and printing over
 * both fields.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class ActionResult {
    public final boolean ok;
    public final String text;

    /**
     * Takes the text first and the flag second, the reverse of the field order.
     */
    public ActionResult(String text, boolean ok) {
        this.ok = ok;
        this.text = text;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActionResult)) {
            return false;
        }
        ActionResult other = (ActionResult) obj;
        return this.ok == other.ok && Intrinsics.areEqual(this.text, other.text);
    }

    public final int hashCode() {
        // Calls text.hashCode() directly, so text must be non-null when hashing, though equals
        // compares nulls through areEqual.
        return (Boolean.hashCode(this.ok) * 31) + this.text.hashCode();
    }

    public final String toString() {
        return "ActionResult(ok=" + this.ok + ", text=" + this.text + ")";
    }
}
