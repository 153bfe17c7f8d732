/*
 * Click handler for folder and file rows of the tree browser. Both kinds build an intent with the
 * current server, the owner from the launching intent, the activity's repository name and ref, and
 * the entry's path. They differ only in the screen started: kind 0 opens another GitBrowseActivity
 * on that folder, and other kinds open FileActivity on that file.
 */
package app.actions;

import android.content.Intent;

import app.relay.FileEntry;
import com.telsavex.bucketcode.FileActivity;
import com.telsavex.bucketcode.GitBrowseActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// kind 0 opens a folder, other kinds open a file
public final class EntryClickAction implements Function0 {
    public final int kind;
    public final GitBrowseActivity activity;
    public final FileEntry entry;

    public EntryClickAction(GitBrowseActivity activity, FileEntry entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        FileEntry entry = this.entry;
        GitBrowseActivity activity = this.activity;

        switch (this.kind) {
            case 0: {
                String server = activity.getServer();
                String ownerExtra = activity.getIntent().getStringExtra("git_owner");
                // A missing owner extra becomes an empty string, so the new screen never receives
                // null under git_owner.
                String owner = ownerExtra != null ? ownerExtra : "";
                String name = activity.getGitName();
                String ref = activity.getGitRef();
                // The entry's full path, not its name, is passed on. BrowseTreeFunction reads it
                // back under "path" to fetch that folder.
                Intent intent = new Intent(activity, GitBrowseActivity.class).putExtra("server", server).putExtra("git_owner", owner).putExtra("git_name", name).putExtra("git_ref", ref).putExtra("path", entry.path);
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                activity.startActivity(intent);
                return unit;
            }
            default: {
                String server = activity.getServer();
                String ownerExtra = activity.getIntent().getStringExtra("git_owner");
                String owner = ownerExtra != null ? ownerExtra : "";
                String name = activity.getGitName();
                String ref = activity.getGitRef();
                // Same extras as the folder case, so FileActivity sees the same repository and ref
                // as the listing it came from.
                Intent intent = new Intent(activity, FileActivity.class).putExtra("server", server).putExtra("git_owner", owner).putExtra("git_name", name).putExtra("git_ref", ref).putExtra("path", entry.path);
                Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                activity.startActivity(intent);
                return unit;
            }
        }
    }
}
