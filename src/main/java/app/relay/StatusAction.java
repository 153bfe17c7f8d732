/*
 * Immutable action entry with an id, a title and a confirm text, compared and hashed over those
 * three strings.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class StatusAction {
    public final String id;
    public final String title;
    public final String confirm;

    public StatusAction(String id, String title, String confirm) {
        this.id = id;
        this.title = title;
        this.confirm = confirm;
    }

    /**
     * All three strings compare null-safely through Intrinsics.areEqual, stopping at the first
     * mismatch.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusAction)) {
            return false;
        }
        StatusAction other = (StatusAction) o;
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(confirm, other.confirm)) {
            return false;
        }
        return true;
    }

    /**
     * Example: hashes of 1, 2 and 3 for id, title and confirm give (1 * 31 + 2) * 31 + 3 = 1026.
     */
    public int hashCode() {
        int h = id.hashCode() * 31;
        h = h + title.hashCode();
        return (h * 31) + confirm.hashCode();
    }

    public String toString() {
        // Appends the fields in declaration order.
        StringBuilder builder = new StringBuilder("StatusAction(id=");
        builder.append(id).append(", title=").append(title).append(", confirm=");
        builder.append(confirm).append(")");
        return builder.toString();
    }
}
