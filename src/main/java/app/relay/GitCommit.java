package app.relay;

import a0.StringFormatter;
import i4.Intrinsics;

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
            GitCommit gitCommit = (GitCommit) obj;
            if (!Intrinsics.a(this.id, gitCommit.id) || !Intrinsics.a(this.message, gitCommit.message) || !Intrinsics.a(this.author, gitCommit.author) || !Intrinsics.a(this.date, gitCommit.date)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.date.hashCode() + StringFormatter.a(StringFormatter.a(this.id.hashCode() * 31, this.message, 31), this.author, 31);
    }

    @Override
    public final String toString() {
        StringBuilder m = StringFormatter.h("GitCommit(id=", this.id, ", message=", this.message, ", author=");
        m.append(this.author).append(", date=").append(this.date).append(")");
        return m.toString();
    }
}
