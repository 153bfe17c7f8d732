package app.actions;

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
    public DeferredTask(BrowseActivity browseActivity, TreeEntry treeEntry, String str) {
        this.mode = 1;
        this.target = browseActivity;
        this.arg1 = treeEntry;
        this.arg2 = str;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.mode;
        Unit unit = Unit.INSTANCE;
        Object obj = this.arg1;
        Object obj2 = this.arg2;
        Object obj3 = this.target;
        switch (i) {
            case 0:
                BucketScreen bucketScreen = (TerminalScreen) obj3;
                String query = (String) obj2;
                StartRequest startRequest = (StartRequest) obj;
                // Mode 0 creates the terminal through the relay, keyed by the query string.
                return RelayManager.INSTANCE.createProxyConfig(bucketScreen.activity, query).startTerminal(startRequest);
            case 1:
                BrowseActivity browseActivity = (BrowseActivity) obj3;
                TreeEntry treeEntry = (TreeEntry) obj;
                String str = (String) obj2;
                int i2 = BrowseActivity.DEFAULT_MODE;
                boolean z = treeEntry.dir;
                String str2 = treeEntry.path;
                Intent intent;
                // Directories open another browse screen. Files open FileActivity with server,
                // bucket, path and size extras.
                if (z) {
                    intent = AppUtils.browseBucketIntent(browseActivity, browseActivity.getServer(), str, str2);
                } else {
                    String server = browseActivity.getServer();
                    long size = treeEntry.size;
                    intent = new Intent(browseActivity, (Class<?>) FileActivity.class).putExtra("server", server).putExtra("bucket", str).putExtra("path", str2).putExtra("size", size);
                    Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                }
                browseActivity.startActivity(intent);
                return unit;
            case 2:
                CodePageAdapter codePageAdapter = (CodePageAdapter) obj3;
                String str3 = (String) obj2;
                LinearLayout linearLayout = (LinearLayout) obj;
                // Mode 2 saves the choice under "code_shows" in the "bc" preferences, then
                // rebuilds the tabs and reloads with the current query.
                codePageAdapter.activity.getSharedPreferences("bc", 0).edit().putString("code_shows", str3).apply();
                CodePageAdapter.addCodeTabs(linearLayout, codePageAdapter);
                codePageAdapter.load(codePageAdapter.query);
                return unit;
            case 3:
                PanelActivity panelActivity = (PanelActivity) obj3;
                String str4 = (String) obj2;
                String str5 = (String) obj;
                WebView webView = panelActivity.web;
                // web is a late-initialised field, and reading it before it is set throws.
                if (webView != null) {
                    // Reading the field makes sure the class is initialised.
                    Regex pattern = Event.LINK_PATTERN;
                    webView.loadUrl(str4 + "/" + AppUtils.sanitizePath(str5));
                    return unit;
                }
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            default:
                Function0 action = (Function0) obj3;
                BaseActivity baseActivity = (BaseActivity) obj2;
                Function1 callback = (Function1) obj;
                Outcome result;
                // The default mode runs action on the calling thread and turns its value or any
                // Throwable into an Outcome instead of letting it escape. It then posts the result and
                // callback to the activity's handler.
                try {
                    result = Outcome.success(action.invoke());
                } catch (Throwable th) {
                    result = Outcome.failure(th);
                }
                baseActivity.handler.post(new CallbackRunnable(baseActivity, callback, result, 2));
                return unit;
        }
    }

    /**
     * obj2 goes to arg2 and obj3 to arg1, so callers pass (target, string, payload, mode), as in
     * new DeferredTask(this, query, startRequest, 0).
     */
    public DeferredTask(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.target = obj;
        this.arg2 = obj2;
        this.arg1 = obj3;
    }
}
