/*
 * Click handler for one FileEntry row: it builds an Intent from the stored activity and project
 * and the entry's path, then starts it from the browse activity.
 */
package app.actions;

import android.content.Intent;

import app.relay.FileEntry;
import app.util.AppUtils;

import com.telsavex.bucketcode.BrowseActivity;
import com.telsavex.bucketcode.FileActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// Opens a project entry: folders in a new browser, files in the file viewer.
public final class OpenEntryAction implements Function0 {
    public final BrowseActivity activity;
    public final boolean isDir;
    public final String project;
    public final FileEntry entry;

    public OpenEntryAction(BrowseActivity activity, boolean isDir, String project, FileEntry entry) {
        this.activity = activity;
        this.isDir = isDir;
        this.project = project;
        this.entry = entry;
    }

    @Override
    public final Object invoke() {
        FileEntry fileEntry = entry;
        String path = fileEntry.path;
        BrowseActivity browseActivity = activity;
        boolean dir = isDir;
        String projectName = project;
        Intent intent;
        // The folder-or-file choice comes from the isDir flag supplied by the caller, not from the
        // entry itself. Folders go through AppUtils.browseProjectIntent with the activity's
        // server.
        if (dir) {
            intent = AppUtils.browseProjectIntent(browseActivity, browseActivity.getServer(), projectName, path);
        } else {
            String server = browseActivity.getServer();
            // Files open FileActivity with the server, project and path passed as extras under
            // those same keys.
            intent = new Intent(browseActivity, FileActivity.class).putExtra("server", server).putExtra("project", projectName).putExtra("path", path);
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        }
        browseActivity.startActivity(intent);
        return Unit.INSTANCE;
    }
}
