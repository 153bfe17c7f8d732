package app.relay;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable triple of an arbitrary item, a SortOrder group and an integer rank, with value
 * equality and hashing over all three.
 */
public final class Candidate {
    public final Object item;
    public final SortOrder group;
    public final int rank;

    /**
     * The item may be null; equality and hashing both handle that case.
     */
    public Candidate(Object item, SortOrder group, int rank) {
        this.item = item;
        this.group = group;
        this.rank = rank;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Candidate)) {
            return false;
        }
        Candidate candidate = (Candidate) obj;
        // The group is compared by reference, so two candidates match only with the very same
        // SortOrder instance.
        return Intrinsics.areEqual(this.item, candidate.item) && this.group == candidate.group && this.rank == candidate.rank;
    }

    public final int hashCode() {
        Object item = this.item;
        return ((((item == null ? 0 : item.hashCode()) * 31) + this.group.hashCode()) * 31) + Integer.hashCode(this.rank);
    }

    public final String toString() {
        // Prints under the short label Cand rather than the class name.
        StringBuilder sb = new StringBuilder("Cand(item=");
        sb.append(this.item);
        sb.append(", group=");
        sb.append(this.group);
        sb.append(", rank=");
        sb.append(this.rank);
        sb.append(")");
        return sb.toString();
    }
}
