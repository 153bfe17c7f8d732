package app.actions;

import app.collections.HttpUtils;
import app.devicekey.ViewFactory;
import app.errors.ErrorHandler;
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
    public final Object invoke(Object obj) {
        int i = this.kind;
        GitBrowseActivity activity = this.activity;
        switch (i) {
            // Kind 0 receives an ApiClient, kind 1 a Throwable, and other kinds the entry list
            // returned by kind 0.
            case 0: {
                ApiClient client = (ApiClient) obj;
                String ownerExtra = activity.getIntent().getStringExtra("git_owner");
                String owner = ownerExtra == null ? "" : ownerExtra;
                String name = activity.getGitName();
                String ref = activity.getGitRef();
                String pathExtra = activity.getIntent().getStringExtra("path");
                // A missing path extra means the repository root.
                String path = pathExtra != null ? pathExtra : "";
                // ref and path are always sent and URL-encoded, even when empty; an empty path
                // gives "&path=". Only the entries list is passed on to rendering.
                return (List) HttpUtils.parseTree(client.request("GET", HttpUtils.repoPath(owner, name) + "/tree?ref=" + AppUtils.urlEncode(ref) + "&path=" + AppUtils.urlEncode(path), null)).entries;
            }
            case 1:
                return ErrorHandler.handle(activity, (Throwable) obj);
            default:
                List<FileEntry> list = (List) obj;
                // The info block is added alone; the loop below then adds nothing for an empty
                // list.
                if (list.isEmpty()) {
                    activity.getContainer().addView(activity.getUi().createInfoBlock((Integer) null, activity.getString(R.string.folder_empty), null));
                }
                for (FileEntry entry : list) {
                    String kind2 = entry.kind;
                    String name = entry.name;
                    // Submodule rows get no click action, so they cannot be opened.
                    if (kind2.equals("submodule")) {
                        activity.getContainer().addView(ViewFactory.createItemRow$default(activity.getUi(), name, activity.getString(R.string.git_submodule), Integer.valueOf(R.drawable.ic_package), 0, null, 56), activity.createLayoutParams(8));
                    } else if (kind2.equals("dir")) {
                        activity.getContainer().addView(ViewFactory.createItemRow$default(activity.getUi(), name, (String) null, Integer.valueOf(R.drawable.ic_folder), R.color.accent, new EntryClickAction(activity, entry, 0), 16), activity.createLayoutParams(8));
                    } else {
                        activity.getContainer().addView(ViewFactory.createItemRow$default(activity.getUi(), name, AppUtils.formatSize(entry.size), Integer.valueOf(R.drawable.ic_file), R.color.accent, new EntryClickAction(activity, entry, 1), 16), activity.createLayoutParams(8));
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
