/*
 * A no-argument callback for rows of the repository screen. With kind 0 it shows a dialog of the
 * loaded branch names, and a click goes to ChoiceClickListener, which looks the branch up by index
 * in the same GitView. Any other kind starts GitBrowseActivity at the root path of the ref held in
 * the GitView. Owner and repository name are copied from the launching intent's extras, so the
 * browse screen gets the same repository this activity was opened with.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Intent;

import app.relay.GitBranch;
import app.relay.GitView;
import com.telsavex.bucketcode.GitActivity;
import com.telsavex.bucketcode.GitBrowseActivity;
import com.telsavex.bucketcode.R;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// kind 0 opens the branch picker, other kinds browse the files of the shown ref
public final class BranchMenuAction implements Function0 {
    /**
     * Fixed at construction. RepoLoadAction builds kind 0 for the branch row and kind 1 for the
     * browse-files row.
     */
    public final int kind;
    public final GitActivity activity;
    public final GitView repo;

    public BranchMenuAction(GitActivity activity, GitView repo, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.repo = repo;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;

        GitView repo = this.repo;
        GitActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_Phone_Dialog).setTitle(activity.getString(R.string.git_branch));
                // Dialog items keep the order of repo.branches; ChoiceClickListener maps the
                // clicked index straight back into this same list.
                List<GitBranch> branches = repo.branches;
                // The size is only a capacity hint: collectionSizeOrDefault gives the size of a
                // Collection and 10 otherwise.
                ArrayList items = new ArrayList(CollectionsKt.collectionSizeOrDefault(branches, 10));
                for (GitBranch branch : branches) {
                    items.add(branch.name);
                }
                builder.setItems((CharSequence[]) items.toArray(new String[0]), new ChoiceClickListener(activity, repo, 0)).show();
                return unit;
            default:
                String server = activity.getServer();
                String ownerExtra = activity.getIntent().getStringExtra("git_owner");
                // A missing extra becomes an empty string rather than null, so putExtra below
                // always receives a String.
                String owner = ownerExtra == null ? "" : ownerExtra;
                String nameExtra = activity.getIntent().getStringExtra("git_name");
                String name = nameExtra == null ? "" : nameExtra;
                // The empty path opens the tree at the repository root. BrowseTreeFunction reads
                // it back under the same "path" key.
                Intent intent = new Intent(activity, GitBrowseActivity.class).putExtra("server", server).putExtra("git_owner", owner).putExtra("git_name", name).putExtra("git_ref", repo.ref).putExtra("path", "");
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                activity.startActivity(intent);
                return unit;
        }
    }
}
