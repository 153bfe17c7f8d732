/*
 * Identifies a pinned tile by id, with a title and a group, and compares by all three.
 */
package app.relay;

public final class PinnedTile {
    public final String id;
    public final String title;
    public final String group;

    public PinnedTile(String id, String title, String group) {
        this.id = id;
        this.title = title;
        this.group = group;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PinnedTile)) {
            return false;
        }
        PinnedTile pinnedTile = (PinnedTile) obj;
        // All three strings are compared with null-tolerant areEqual in the order id, title,
        // group.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.id, pinnedTile.id) && kotlin.jvm.internal.Intrinsics.areEqual(this.title, pinnedTile.title) && kotlin.jvm.internal.Intrinsics.areEqual(this.group, pinnedTile.group);
    }

    @Override
    public final int hashCode() {
        // Combines id, title, group with the multiplier 31; each must be non-null here even though
        // equals accepts nulls.
        return this.group.hashCode() + (this.id.hashCode() * 31 + this.title.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // Output looks like PinnedTile(id=x, title=y, group=z).
        StringBuilder builder = new StringBuilder("PinnedTile(id=").append(this.id).append(", title=").append(this.title).append(", group=");
        return builder.append(this.group).append(")").toString();
    }
}
