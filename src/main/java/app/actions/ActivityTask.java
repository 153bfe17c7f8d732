package app.actions;

import android.webkit.WebView;
import android.widget.TextView;

import app.async.ActionTask;
import app.devicekey.BaseActivity;
import app.relay.PhoneRelay;
import app.relay.TileSession;
import app.util.AppUtils;
import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;
import com.telsavex.phone.PanelActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * kind picks the branch in invoke(), and each branch casts owner, first and second to its own
 * types: 0 build, 1 pair, any other value panel.
 */
public final class ActivityTask implements Function0 {
    public final int kind;
    public final BaseActivity owner;
    public final Object first;
    public final String path;
    public final Object second;

    /**
     * This constructor always sets kind 2, so first must be the relay and second the tile session,
     * as the panel branch expects.
     */
    public ActivityTask(PanelActivity panelActivity, PhoneRelay phoneRelay, String s, TileSession tileSession) {
        this.kind = 2;
        this.owner = panelActivity;
        this.first = phoneRelay;
        this.path = s;
        this.second = tileSession;
    }

    @Override
    public final Object invoke() {
        // A kind that does not match the objects given to the constructor fails with a
        // ClassCastException in its branch.
        switch (this.kind) {
            case 0:
                BuildActivity buildActivity = (BuildActivity) this.owner;
                buildActivity.runInBackground(
                        new ActionRunnable(5, buildActivity, this.path),
                        new ActionTask(this.path, buildActivity, (TextView) this.first, (TextView) this.second));
                return Unit.INSTANCE;
            case 1:
                PairActivity pairActivity = (PairActivity) this.owner;
                String str = (String) this.first;
                String str2 = (String) this.second;
                // Progress and status are set before the background work is queued, so the pairing
                // state shows while it runs.
                pairActivity.setProgressVisible(true);
                String string = pairActivity.getString(R.string.pairing);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                pairActivity.setStatus(string, false);
                String str3 = this.path;
                pairActivity.runInBackground(
                        new ActionRunnable(str, str3, pairActivity),
                        new ActionTask(pairActivity, str3, str, str2, 3));
                return Unit.INSTANCE;
            default:
                PanelActivity panelActivity = (PanelActivity) this.owner;
                PhoneRelay phoneRelay = (PhoneRelay) this.first;
                TileSession tileSession = (TileSession) this.second;
                WebView webView = panelActivity.web;
                String sanitizePath = null;
                if (webView == null) {
                    // This throws when the web view has not been set yet; the following throw null
                    // is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                String str4 = phoneRelay.getUrl();
                String str5 = this.path;
                // An explicit path takes priority; the tile session's path is used only when
                // this.path is null.
                if (str5 != null) {
                    sanitizePath = str5;
                } else {
                    sanitizePath = tileSession.path;
                }
                Intrinsics.checkNotNullParameter(str4, "relay");
                Intrinsics.checkNotNullParameter(sanitizePath, "path");
                // Trailing '/' is trimmed from the relay address before "/" is added, so the
                // joined address has one slash before the path.
                webView.loadUrl(StringsKt.trimEnd(str4, '/') + "/" + AppUtils.sanitizePath(sanitizePath));
                return Unit.INSTANCE;
        }
    }

    public ActivityTask(BaseActivity owner, String s, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.path = s;
        this.second = second;
    }
}
