/*
 * Bundles a repository with a ref and three raw lists (branches, commits, pulls). The bundle's
 * value equality delegates to GitRepo and to list equality.
 */
package app.relay;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class GitView {
    public final GitRepo repo;
    public final String ref;
    /**
     * Raw ArrayList fields: this class does not fix the element types, and equals and hashCode
     * rely on the elements' own implementations.
     */
    public final ArrayList branches;
    public final ArrayList commits;
    public final ArrayList pulls;

    public GitView(GitRepo repo, String ref, ArrayList branches, ArrayList commits, ArrayList pulls) {
        this.repo = repo;
        this.ref = ref;
        this.branches = branches;
        this.commits = commits;
        this.pulls = pulls;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GitView)) {
            return false;
        }
        GitView other = (GitView) o;
        // List equals compares size and then each element in order, so the same items in a
        // different order make two views unequal.
        if (!repo.equals(other.repo)) {
            return false;
        }
        if (!Intrinsics.areEqual(ref, other.ref)) {
            return false;
        }
        if (!branches.equals(other.branches)) {
            return false;
        }
        if (!commits.equals(other.commits)) {
            return false;
        }
        if (!pulls.equals(other.pulls)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int h = repo.hashCode() * 31;
        h = h + ref.hashCode();
        h = (h * 31) + branches.hashCode();
        h = (h * 31) + commits.hashCode();
        return (h * 31) + pulls.hashCode();
    }

    public String toString() {
        return "GitView(repo=" + repo + ", ref=" + ref + ", branches=" + branches + ", commits=" + commits + ", pulls=" + pulls + ")";
    }
}
