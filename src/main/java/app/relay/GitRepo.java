/*
 * Immutable description of a repository: owner, name, description, four boolean flags, default
 * branch and updated text. equals checks all nine fields, hashCode folds the same nine in the same
 * order, and toString prints them, so the three stay consistent with one another.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class GitRepo {
    public final String owner;
    public final String name;
    public final String description;
    /**
     * Named isPrivate in code but printed as private by toString.
     */
    public final boolean isPrivate;
    public final boolean fork;
    public final boolean archived;
    public final boolean empty;
    public final String defaultBranch;
    public final String updated;

    public GitRepo(String owner, String name, String description, boolean isPrivate, boolean fork,
            boolean archived, boolean empty, String defaultBranch, String updated) {
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.isPrivate = isPrivate;
        this.fork = fork;
        this.archived = archived;
        this.empty = empty;
        this.defaultBranch = defaultBranch;
        this.updated = updated;
    }

    /**
     * Strings go through Intrinsics.areEqual, which is null-safe. The four flags compare directly,
     * and the first mismatch ends the check.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GitRepo)) {
            return false;
        }
        GitRepo other = (GitRepo) o;
        if (!Intrinsics.areEqual(owner, other.owner)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(description, other.description)) {
            return false;
        }
        if (isPrivate != other.isPrivate) {
            return false;
        }
        if (fork != other.fork) {
            return false;
        }
        if (archived != other.archived) {
            return false;
        }
        if (empty != other.empty) {
            return false;
        }
        if (!Intrinsics.areEqual(defaultBranch, other.defaultBranch)) {
            return false;
        }
        if (!Intrinsics.areEqual(updated, other.updated)) {
            return false;
        }
        return true;
    }

    /**
     * Each step is h * 31 plus the next field's hash, except the second, where name's hash is
     * added without another multiply. A false flag adds 1237 and a true one adds 1231.
     */
    public int hashCode() {
        int h = owner.hashCode() * 31;
        h = h + name.hashCode();
        h = (h * 31) + description.hashCode();
        h = (h * 31) + Boolean.hashCode(isPrivate);
        h = (h * 31) + Boolean.hashCode(fork);
        h = (h * 31) + Boolean.hashCode(archived);
        h = (h * 31) + Boolean.hashCode(empty);
        h = (h * 31) + defaultBranch.hashCode();
        return (h * 31) + updated.hashCode();
    }

    public String toString() {
        // Builds the text in a StringBuilder across several appends, keeping the fields in
        // declaration order.
        StringBuilder builder = new StringBuilder("GitRepo(owner=");
        builder.append(owner).append(", name=").append(name).append(", description=");
        builder.append(description).append(", private=").append(isPrivate).append(", fork=");
        builder.append(fork).append(", archived=").append(archived).append(", empty=").append(empty);
        builder.append(", defaultBranch=").append(defaultBranch).append(", updated=");
        builder.append(updated).append(")");
        return builder.toString();
    }
}
