/*
 * Holds one branch snapshot as five public final strings and gives it value semantics: equals
 * matches all five fields, hashCode folds the same five, and toString prints them in constructor
 * order name, commit, message, author, date.
 */
package app.relay;

import kotlin.jvm.internal.Intrinsics;

public final class GitBranch {
    public final String author;
    public final String commit;
    public final String date;
    public final String message;
    public final String name;

    public GitBranch(String name, String commit, String message, String author, String date) {
        this.name = name;
        this.commit = commit;
        this.message = message;
        this.author = author;
        this.date = date;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof GitBranch)) {
                return false;
            }
            GitBranch other = (GitBranch) obj;
            // Kotlin's areEqual treats two nulls as equal, so equals itself does not fail on null
            // fields.
            if (!Intrinsics.areEqual(this.name, other.name) || !Intrinsics.areEqual(this.commit, other.commit) || !Intrinsics.areEqual(this.message, other.message) || !Intrinsics.areEqual(this.author, other.author) || !Intrinsics.areEqual(this.date, other.date)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds name, commit, message and author with factor 31 and adds the date hash after the
        // last multiply; unlike equals it calls each hashCode directly, so all five fields must be
        // non-null.
        return this.date.hashCode() + (((this.name.hashCode() * 31 + this.commit.hashCode()) * 31 + this.message.hashCode()) * 31 + this.author.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("GitBranch(name=").append(this.name).append(", commit=").append(this.commit).append(", message=");
        builder.append(this.message).append(", author=").append(this.author).append(", date=");
        return builder.append(this.date).append(")").toString();
    }
}
