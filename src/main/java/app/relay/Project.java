/*
 * A name and a kind kept together as a value, equal when both strings match.
 */
package app.relay;

import java.util.Objects;

/// One project, with its name and kind.
public final class Project {
    public final String name;
    public final String kind;

    public Project(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Project)) {
            return false;
        }
        Project other = (Project) o;
        if (!Objects.equals(name, other.name)) {
            return false;
        }
        if (!Objects.equals(kind, other.kind)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Example: name a (hash 97) and kind b (hash 98) give 97 * 31 + 98 = 3105. Swapping them
        // gives 98 * 31 + 97 = 3135, so field order matters.
        int result = name.hashCode() * 31;
        return kind.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Project(name=" + name + ", kind=" + kind + ")";
    }
}
