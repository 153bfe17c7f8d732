package app.relay;

/**
 * hashCode calls hashCode on id and group directly, so neither may be null when the tile is
 * hashed.
 */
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
        return i4.h_2.a(this.id, pinnedTile.id) && i4.h_2.a(this.title, pinnedTile.title) && i4.h_2.a(this.group, pinnedTile.group);
    }

    @Override
    public final int hashCode() {
        // group is added last without a multiplier, after the id and title terms.
        return this.group.hashCode() + a0.a_2.a(this.id.hashCode() * 31, this.title, 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = a0.a_2.h("PinnedTile(id=", this.id, ", title=", this.title, ", group=");
        return a0.a_2.g(builder, this.group, ")");
    }
}
