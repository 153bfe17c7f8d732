package app.relay;

import a0.StringFormatter;
import i4.Intrinsics;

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
            GitBranch gitBranch = (GitBranch) obj;
            if (!Intrinsics.a(this.name, gitBranch.name) || !Intrinsics.a(this.commit, gitBranch.commit) || !Intrinsics.a(this.message, gitBranch.message) || !Intrinsics.a(this.author, gitBranch.author) || !Intrinsics.a(this.date, gitBranch.date)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.date.hashCode() + StringFormatter.a(StringFormatter.a(StringFormatter.a(this.name.hashCode() * 31, this.commit, 31), this.message, 31), this.author, 31);
    }

    @Override
    public final String toString() {
        StringBuilder m = StringFormatter.h("GitBranch(name=", this.name, ", commit=", this.commit, ", message=");
        m.append(this.message).append(", author=").append(this.author).append(", date=");
        return StringFormatter.g(m, this.date, ")");
    }
}
