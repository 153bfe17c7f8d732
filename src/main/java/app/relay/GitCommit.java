/*
 * Gives a single commit the same value semantics as GitBranch: the four strings id, message,
 * author and date are compared field by field, hashed and rendered in that order.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class GitCommit {
    public final String author;
    public final String date;
    public final String id;
    public final String message;

    public GitCommit(String id, String message, String author, String date) {
        this.id = id;
        this.message = message;
        this.author = author;
        this.date = date;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof GitCommit)) {
                return false;
            }
            GitCommit other = (GitCommit) obj;
            // Null-tolerant comparison via areEqual; every field must match for two commits to be
            // equal.
            if (!Intrinsics.areEqual(this.id, other.id) || !Intrinsics.areEqual(this.message, other.message) || !Intrinsics.areEqual(this.author, other.author) || !Intrinsics.areEqual(this.date, other.date)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds id, message and author with factor 31 and adds the date hash last; all four fields
        // must be non-null here.
        return this.date.hashCode() + ((this.id.hashCode() * 31 + this.message.hashCode()) * 31 + this.author.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("GitCommit(id=").append(this.id).append(", message=").append(this.message).append(", author=");
        builder.append(this.author).append(", date=").append(this.date).append(")");
        return builder.toString();
    }
}
