/*
 * Runs the three stages of a folder listing for GitBrowseActivity. Kind 0 is given an ApiClient
 * and fetches the tree for the intent's owner, the activity's repository name and ref, and the
 * intent's path. Kind 1 turns a Throwable into a message with getGitErrorMessage. The remaining
 * kinds take the List<FileEntry> from stage 0 and add one row per entry to the activity's
 * container. Folder and file rows carry an EntryClickAction that opens that entry's path in a new
 * screen.
 */
package app.actions;

import app.collections.HttpUtils;
import app.relay.ApiClient;
import app.relay.FileEntry;
import app.util.AppUtils;
import com.telsavex.bucketcode.GitBrowseActivity;
import com.telsavex.bucketcode.R;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// kind 0 loads the folder listing, kind 1 handles a load error, other kinds render the listing
public final class BrowseTreeFunction implements Function1 {
    public final int kind;
    public final GitBrowseActivity activity;

    public BrowseTreeFunction(GitBrowseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object input) {
        GitBrowseActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                ApiClient client = (ApiClient) input;
                String ownerExtra = activity.getIntent().getStringExtra("git_owner");
                String owner = ownerExtra == null ? "" : ownerExtra;
                String name = activity.getGitName();
                String ref = activity.getGitRef();
                String pathExtra = activity.getIntent().getStringExtra("path");
                String path = pathExtra != null ? pathExtra : "";
                // Ref and path are each percent-encoded before they go into the query string. Only
                // the first element of parseEntries' result is returned, and it is used as the
                // entry list.
                return (List) HttpUtils.parseEntries(client.requestJson("GET", HttpUtils.gitRepoPath(owner, name) + "/tree?ref=" + AppUtils.percentEncode(ref) + "&path=" + AppUtils.percentEncode(path), null)).getFirst();
            }
            case 1:
                return app.notify.support.AppUtils.getGitErrorMessage(activity, (Throwable) input);
            default:
                List<FileEntry> list = (List) input;
                // An empty listing still gets an info block so the screen is not blank; the loop
                // below then adds nothing.
                if (list.isEmpty()) {
                    activity.getContainer().addView(activity.getUi().createInfoBlock(null, activity.getString(R.string.folder_empty), null));
                }
                for (FileEntry entry : list) {
                    String entryKind = entry.kind;
                    String name = entry.name;
                    // Submodule rows have no click action, and dir rows show no subtitle. Any
                    // other kind is treated as a file, with its formatted size as the subtitle.
                    if (entryKind.equals("submodule")) {
                        activity.getContainer().addView(activity.getUi().createListItem(name, activity.getString(R.string.git_submodule), Integer.valueOf(R.drawable.ic_package), R.color.ink_muted, null, null), activity.spacer(8));
                    } else if (entryKind.equals("dir")) {
                        activity.getContainer().addView(activity.getUi().createListItem(name, null, Integer.valueOf(R.drawable.ic_folder), R.color.accent, null, new EntryClickAction(activity, entry, 0)), activity.spacer(8));
                    } else {
                        activity.getContainer().addView(activity.getUi().createListItem(name, AppUtils.formatBytes(entry.size), Integer.valueOf(R.drawable.ic_file), R.color.accent, null, new EntryClickAction(activity, entry, 1)), activity.spacer(8));
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
