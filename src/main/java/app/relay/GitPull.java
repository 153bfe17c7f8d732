/*
 * Immutable record of a pull request's number, title, author, head, base and updated text, with
 * value equality over all six fields in declaration order.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

/** A pull request. */
public final class GitPull {
    public final int number;
    public final String title;
    public final String author;
    public final String head;
    public final String base;
    public final String updated;

    public GitPull(int number, String title, String author, String head, String base, String updated) {
        this.number = number;
        this.title = title;
        this.author = author;
        this.head = head;
        this.base = base;
        this.updated = updated;
    }

    /**
     * The number is compared first as a primitive. Each string then goes through
     * Intrinsics.areEqual, which treats two nulls as equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GitPull)) {
            return false;
        }
        GitPull other = (GitPull) o;
        if (number != other.number) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(author, other.author)) {
            return false;
        }
        if (!Intrinsics.areEqual(head, other.head)) {
            return false;
        }
        if (!Intrinsics.areEqual(base, other.base)) {
            return false;
        }
        if (!Intrinsics.areEqual(updated, other.updated)) {
            return false;
        }
        return true;
    }

    /**
     * Example: number 7 hashes to 7, giving 217 before title's hash is added. Each later string
     * multiplies the running total by 31 first, and int overflow wraps silently.
     */
    public int hashCode() {
        int h = Integer.hashCode(number) * 31;
        h = h + title.hashCode();
        h = (h * 31) + author.hashCode();
        h = (h * 31) + head.hashCode();
        h = (h * 31) + base.hashCode();
        return (h * 31) + updated.hashCode();
    }

    /**
     * Prints every field in declaration order between parentheses.
     */
    public String toString() {
        return "GitPull(number=" + number + ", title=" + title + ", author=" + author + ", head=" + head + ", base=" + base + ", updated=" + updated + ")";
    }
}
