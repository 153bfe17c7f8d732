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
 * Job chosen by mode. The meaning of target, payload and extra differs per mode, so each case casts
 * them differently.
 */
public final class DeferredTask implements Function0 {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * This constructor always uses mode 1, which opens a tree entry.
     */
    public DeferredTask(BrowseActivity browseActivity, TreeEntry treeEntry, String bucket) {
        this.mode = 1;
        this.target = browseActivity;
        this.payload = treeEntry;
        this.extra = bucket;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Object payload = this.payload;
        Object extra = this.extra;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                TerminalScreen screen = (TerminalScreen) target;
                String serverId = (String) extra;
                StartRequest startRequest = (StartRequest) payload;
                // Mode 0 creates the terminal through the relay, keyed by the server id.
                return RelayManager.INSTANCE.createApiClient(screen.activity, serverId).startTerminal(startRequest);
            case 1:
                BrowseActivity browseActivity = (BrowseActivity) target;
                TreeEntry treeEntry = (TreeEntry) payload;
                String bucket = (String) extra;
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
                String shows = (String) extra;
                LinearLayout tabRow = (LinearLayout) payload;
                // Mode 2 saves the choice under "code_shows" in the "bc" preferences, then
                // rebuilds the tabs and reloads with the current server id.
                codePageAdapter.activity.getSharedPreferences("bc", Context.MODE_PRIVATE).edit().putString("code_shows", shows).apply();
                CodePageAdapter.addCodeTabs(tabRow, codePageAdapter);
                codePageAdapter.load(codePageAdapter.serverId);
                return unit;
            case 3:
                PanelActivity panelActivity = (PanelActivity) target;
                String origin = (String) extra;
                String startPath = (String) payload;
                WebView webView = panelActivity.web;
                // web is a late-initialised field, and reading it before it is set throws.
                if (webView != null) {
                    webView.loadUrl(origin + "/" + AppUtils.sanitizePath(startPath));
                    return unit;
                }
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            default:
                Function0 action = (Function0) target;
                BaseActivity baseActivity = (BaseActivity) extra;
                Function1 callback = (Function1) payload;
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
     * The second argument goes to extra and the third to payload, so callers pass (target, string,
     * payload, mode), as in new DeferredTask(this, serverId, startRequest, 0).
     */
    public DeferredTask(Object target, Object extra, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.payload = payload;
    }
}
