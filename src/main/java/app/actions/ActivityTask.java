/*
 * Bundles one deferred UI action for three screens behind a single Function0, so a caller can hand
 * it around and later call invoke() to run it. The build and pair branches start background work
 * through the owning activity's runInBackground, pairing an ActionRunnable with an ActionTask; the
 * pair branch first shows progress and a pairing status. The panel branch builds a URL from the
 * relay's address and a path and loads it into the panel's web view. All state is fixed at
 * construction; invoke() only reads it and returns Unit.
 */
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
    /**
     * Holds the relay path for panels and the build path for builds; in the pair branch it carries
     * the address passed on to the background work.
     */
    public final String path;
    public final Object second;

    /**
     * Always builds a panel task; path may be null, in which case invoke() falls back to the tile
     * session's path.
     */
    public ActivityTask(PanelActivity panelActivity, PhoneRelay phoneRelay, String path, TileSession tileSession) {
        this.kind = 2;
        this.owner = panelActivity;
        this.first = phoneRelay;
        this.path = path;
        this.second = tileSession;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                BuildActivity buildActivity = (BuildActivity) this.owner;
                buildActivity.runInBackground(
                        new ActionRunnable(5, buildActivity, this.path),
                        new ActionTask(this.path, buildActivity, (TextView) this.first, (TextView) this.second));
                return Unit.INSTANCE;
            case 1:
                PairActivity pairActivity = (PairActivity) this.owner;
                String pin = (String) this.first;
                String code = (String) this.second;
                pairActivity.setProgressVisible(true);
                String pairingText = pairActivity.getString(R.string.pairing);
                Intrinsics.checkNotNullExpressionValue(pairingText, "getString(...)");
                pairActivity.setStatus(pairingText, false);
                String address = this.path;
                pairActivity.runInBackground(
                        new ActionRunnable(pin, address, pairActivity),
                        new ActionTask(pairActivity, address, pin, code, 3));
                return Unit.INSTANCE;
            default:
                PanelActivity panelActivity = (PanelActivity) this.owner;
                PhoneRelay phoneRelay = (PhoneRelay) this.first;
                TileSession tileSession = (TileSession) this.second;
                WebView webView = panelActivity.web;
                String targetPath = null;
                // Throws if the panel's web view has not been set yet, before any URL is built.
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                String relayUrl = phoneRelay.getUrl();
                String explicitPath = this.path;
                if (explicitPath != null) {
                    targetPath = explicitPath;
                } else {
                    targetPath = tileSession.path;
                }
                Intrinsics.checkNotNullParameter(relayUrl, "relay");
                Intrinsics.checkNotNullParameter(targetPath, "path");
                // trimEnd strips every trailing slash before exactly one is added, so a relay URL
                // ending in "//" still yields a single separator before the sanitized path.
                webView.loadUrl(StringsKt.trimEnd(relayUrl, '/') + "/" + AppUtils.sanitizePath(targetPath));
                return Unit.INSTANCE;
        }
    }

    public ActivityTask(BaseActivity owner, String path, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.path = path;
        this.second = second;
    }
}
