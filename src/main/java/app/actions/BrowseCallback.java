/*
 * Fetches and renders the entry list of a project folder for BrowseActivity, in two variants: a
 * repository tree and a project file listing. Kinds 0 and 2 take an ApiClient, request the folder
 * named by the activity's current path and return the parsed entries. Kind 1 and the default take
 * such a result and add one list row per entry to the activity's container. Kind 0 builds
 * TreeEntry lists of the form kind 1 renders, whose rows get a DeferredTask, while default rows
 * get an OpenEntryAction. An empty result adds a single info block saying the folder is empty.
 */
package app.actions;

import android.view.ViewGroup;

import app.collections.HttpUtils;
import app.devicekey.ViewFactory;
import app.relay.ApiClient;
import app.relay.FileEntry;
import app.relay.TreeEntry;
import app.util.AppUtils;

import com.telsavex.bucketcode.BrowseActivity;
import com.telsavex.bucketcode.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Callbacks of BrowseActivity merged into one class; kind selects which body runs.
public final class BrowseCallback implements Function1 {
    /**
     * Chooses the branch of invoke: 0 and 2 fetch, 1 renders a TreeEntry list, and any other value
     * renders a Pair whose first element is a FileEntry list. The input passed must match the
     * kind, or the cast in that branch throws ClassCastException.
     */
    public final int kind;
    public final BrowseActivity activity;
    public final String project;

    public BrowseCallback(BrowseActivity activity, String project, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.project = project;
    }

    /**
     * Sets the same three fields as the other constructor; the two differ only in parameter order.
     */
    public BrowseCallback(String project, BrowseActivity activity, int kind) {
        this.kind = kind;
        this.project = project;
        this.activity = activity;
    }

    /**
     * input is an ApiClient for kinds 0 and 2, a list of TreeEntry for 1, and a result holder
     * otherwise. Fetch kinds return a list; render kinds return Unit.
     */
    @Override
    public final Object invoke(Object input) {
        int which = kind;
        Unit unit = Unit.INSTANCE;
        String projectName = project;
        BrowseActivity browseActivity = activity;
        switch (which) {
            case 0: {
                ApiClient api = (ApiClient) input;
                Intrinsics.checkNotNullParameter(api, "it");
                String path = browseActivity.getPath();
                Object entriesValue = api.requestJson("GET", "/api/v1/svn/repos/bucket/" + AppUtils.percentEncode(projectName) + "/tree?path=" + AppUtils.percentEncode(path), null).get("entries");
                // A missing or non-list "entries" value gives an empty result rather than an
                // error.
                Iterable rawEntries = entriesValue instanceof List ? (List) entriesValue : null;
                if (rawEntries == null) {
                    rawEntries = EmptyList.INSTANCE;
                }
                ArrayList maps = new ArrayList();
                Iterator iterator = rawEntries.iterator();
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    // Items that are not JSON objects are skipped without notice.
                    Map map = item instanceof Map ? (Map) item : null;
                    if (map != null) {
                        maps.add(map);
                    }
                }
                ArrayList entries = new ArrayList();
                int size = maps.size();
                int index = 0;
                while (index < size) {
                    Map entryMap = (Map) maps.get(index);
                    index++;
                    Object nameValue = entryMap.get("name");
                    String name = nameValue instanceof String ? (String) nameValue : null;
                    TreeEntry treeEntry;
                    // An entry without a string name is dropped entirely.
                    if (name == null) {
                        treeEntry = null;
                    } else {
                        // Missing path falls back to the name, missing size to 0, missing author and date to "".
                        Object pathValue = entryMap.get("path");
                        String entryPath = pathValue instanceof String ? (String) pathValue : null;
                        // A missing kind compares unequal to "dir", so such an entry counts as a
                        // file.
                        boolean isDir = Intrinsics.areEqual(entryMap.get("kind"), "dir");
                        Object sizeValue = entryMap.get("size");
                        // Only a Double size is used, and the cast to long truncates it, so 1536.9
                        // becomes 1536; a size of any other type becomes 0.
                        Double entrySize = sizeValue instanceof Double ? (Double) sizeValue : null;
                        Object authorValue = entryMap.get("author");
                        String author = authorValue instanceof String ? (String) authorValue : null;
                        Object dateValue = entryMap.get("date");
                        String date = dateValue instanceof String ? (String) dateValue : null;
                        treeEntry = new TreeEntry(name, entryPath == null ? name : entryPath, isDir, entrySize != null ? (long) entrySize.doubleValue() : 0L, author == null ? "" : author, date == null ? "" : date);
                    }
                    if (treeEntry != null) {
                        entries.add(treeEntry);
                    }
                }
                return entries;
            }
            case 1: {
                List list = (List) input;
                Intrinsics.checkNotNullParameter(list, "list");
                // An empty list only adds the folder-empty block; the loop below then adds
                // nothing.
                if (list.isEmpty()) {
                    browseActivity.getContainer().addView(browseActivity.getUi().createInfoBlock(null, browseActivity.getString(R.string.folder_empty), null));
                }
                for (TreeEntry treeEntry : (List<TreeEntry>) list) {
                    ViewGroup container = browseActivity.getContainer();
                    ViewFactory viewFactory = browseActivity.getUi();
                    boolean isDir = treeEntry.dir;
                    // Folders get no size text and the folder icon, while files show their size
                    // formatted by AppUtils.formatBytes. spacer(8) is passed as the second
                    // argument of addView, and each row gets a DeferredTask built from the
                    // activity, the entry and the project.
                    container.addView(viewFactory.createListItem(treeEntry.name, isDir ? null : AppUtils.formatBytes(treeEntry.size), Integer.valueOf(isDir ? R.drawable.ic_folder : R.drawable.ic_file), R.color.accent, null, new DeferredTask(browseActivity, treeEntry, projectName)), browseActivity.spacer(8));
                }
                return unit;
            }
            case 2: {
                ApiClient api = (ApiClient) input;
                Intrinsics.checkNotNullParameter(api, "it");
                // Same folder request against the project files endpoint; turning the JSON reply
                // into entries is left to HttpUtils.parseEntries.
                return HttpUtils.parseEntries(api.requestJson("GET", "/api/v1/projects/" + AppUtils.percentEncode(projectName) + "/files?path=" + AppUtils.percentEncode(browseActivity.getPath()), null));
            }
            default: {
                Pair result = (Pair) input;
                Intrinsics.checkNotNullParameter(result, "<destruct>");
                // Only the first element of the pair is used; the second is ignored here.
                List<FileEntry> fileEntries = (List) result.getFirst();
                if (fileEntries.isEmpty()) {
                    browseActivity.getContainer().addView(browseActivity.getUi().createInfoBlock(null, browseActivity.getString(R.string.folder_empty), null));
                }
                for (FileEntry fileEntry : fileEntries) {
                    // The dir flag is computed here and handed to OpenEntryAction, which uses it
                    // to choose between browsing the folder and opening the file.
                    boolean isDir = fileEntry.kind.equals("dir");
                    ViewGroup container = browseActivity.getContainer();
                    ViewFactory viewFactory = browseActivity.getUi();
                    container.addView(viewFactory.createListItem(fileEntry.name, isDir ? null : AppUtils.formatBytes(fileEntry.size), Integer.valueOf(isDir ? R.drawable.ic_folder : R.drawable.ic_file), R.color.accent, null, new OpenEntryAction(browseActivity, isDir, projectName, fileEntry)), browseActivity.spacer(8));
                }
                return unit;
            }
        }
    }
}
