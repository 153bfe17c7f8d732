/*
 * Three strings, kind, name and right, treated as one value: equal only when all three match, with
 * a hash folded from them in that order.
 */
package app.relay;

import java.util.Objects;

/// A repo, with its kind, name and the caller's right on it.
public final class Repo {
    public final String kind;
    public final String name;
    public final String right;

    public Repo(String kind, String name, String right) {
        this.kind = kind;
        this.name = name;
        this.right = right;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Repo)) {
            return false;
        }
        Repo other = (Repo) o;
        if (!Objects.equals(kind, other.kind)) {
            return false;
        }
        if (!Objects.equals(name, other.name)) {
            return false;
        }
        if (!Objects.equals(right, other.right)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: kind a (97), name b (98) and right c (99) give (97 * 31 + 98) * 31 + 99 = 3105
        // * 31 + 99 = 96354.
        int result = kind.hashCode() * 31;
        result = (result + name.hashCode()) * 31;
        return right.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Repo(kind=" + kind + ", name=" + name + ", right=" + right + ")";
    }
}
