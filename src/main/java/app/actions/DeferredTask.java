package app.actions;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telsavex.bucketcode.BrowseActivity;
import com.telsavex.bucketcode.FileActivity;
import com.telsavex.phone.PanelActivity;

import app.devicekey.BaseActivity;
import app.devicekey.RelayManager;
import app.messaging.CallbackRunnable;
import app.messaging.Outcome;
import app.relay.Event;
import app.relay.StartRequest;
import app.relay.TreeEntry;
import app.util.AppUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

/**
 * Job chosen by mode. The meaning of target, arg1 and arg2 differs per mode, so each case casts
 * them differently.
 */
public final class DeferredTask implements Function0 {
    public final int mode;
    public final Object target;
    public final Object arg1;
    public final Object arg2;

    /**
     * This constructor always uses mode 1, which opens a tree entry.
     */
    public DeferredTask(BrowseActivity browseActivity, TreeEntry treeEntry, String bucket) {
        this.mode = 1;
        this.target = browseActivity;
        this.arg1 = treeEntry;
        this.arg2 = bucket;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object arg1 = this.arg1;
        Object arg2 = this.arg2;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                TerminalScreen screen = (TerminalScreen) target;
                String serverId = (String) arg2;
                StartRequest startRequest = (StartRequest) arg1;
                // Mode 0 creates the terminal through the relay, keyed by the server id.
                return RelayManager.INSTANCE.createApiClient(screen.activity, serverId).startTerminal(startRequest);
            case 1:
                BrowseActivity browseActivity = (BrowseActivity) target;
                TreeEntry treeEntry = (TreeEntry) arg1;
                String bucket = (String) arg2;
                boolean isDir = treeEntry.dir;
                String path = treeEntry.path;
                Intent intent;
                // Directories open another browse screen. Files open FileActivity with server,
                // bucket, path and size extras.
                if (isDir) {
                    intent = AppUtils.browseBucketIntent(browseActivity, browseActivity.getServer(), bucket, path);
                } else {
                    String server = browseActivity.getServer();
                    long size = treeEntry.size;
                    intent = new Intent(browseActivity, FileActivity.class).putExtra("server", server).putExtra("bucket", bucket).putExtra("path", path).putExtra("size", size);
                    Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                }
                browseActivity.startActivity(intent);
                return unit;
            case 2:
                CodePageAdapter codePageAdapter = (CodePageAdapter) target;
                String shows = (String) arg2;
                LinearLayout tabRow = (LinearLayout) arg1;
                // Mode 2 saves the choice under "code_shows" in the "bc" preferences, then
                // rebuilds the tabs and reloads with the current server id.
                codePageAdapter.activity.getSharedPreferences("bc", Context.MODE_PRIVATE).edit().putString("code_shows", shows).apply();
                CodePageAdapter.addCodeTabs(tabRow, codePageAdapter);
                codePageAdapter.load(codePageAdapter.serverId);
                return unit;
            case 3:
                PanelActivity panelActivity = (PanelActivity) target;
                String origin = (String) arg2;
                String startPath = (String) arg1;
                WebView webView = panelActivity.web;
                // web is a late-initialised field, and reading it before it is set throws.
                if (webView != null) {
                    // Reading the field makes sure the class is initialised.
                    Regex pattern = Event.LINK_PATTERN;
                    webView.loadUrl(origin + "/" + AppUtils.sanitizePath(startPath));
                    return unit;
                }
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            default:
                Function0 action = (Function0) target;
                BaseActivity baseActivity = (BaseActivity) arg2;
                Function1 callback = (Function1) arg1;
                Outcome result;
                // The default mode runs action on the calling thread and turns its value or any
                // Throwable into an Outcome instead of letting it escape. It then posts the result and
                // callback to the activity's handler.
                try {
                    result = Outcome.success(action.invoke());
                } catch (Throwable error) {
                    result = Outcome.failure(error);
                }
                baseActivity.handler.post(new CallbackRunnable(baseActivity, callback, result, 2));
                return unit;
        }
    }

    /**
     * The second argument goes to arg2 and the third to arg1, so callers pass (target, string,
     * payload, mode), as in new DeferredTask(this, serverId, startRequest, 0).
     */
    public DeferredTask(Object target, Object arg2, Object arg1, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg2 = arg2;
        this.arg1 = arg1;
    }
}
