/*
 * Runs one panel screen action chosen by the code given at construction. Code 0 closes the
 * activity, 1 refreshes, 2 loads the server again, and any other code fetches a session for the
 * activity's server id and returns that result.
 */
package app.devicekey;

import android.view.View;
import android.webkit.WebView;

import com.telsavex.phone.PanelActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PanelAction implements Function0 {
    public final int action;
    public final PanelActivity activity;

    public PanelAction(PanelActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int action = this.action;
        Unit unit = Unit.INSTANCE;
        PanelActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return unit;
            case 1:
                View cover = activity.cover;
                if (cover == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cover");
                    throw null;
                }
                // While the cover is visible, a refresh goes through loadServer. Once the cover is
                // hidden, the web view just reloads its current page.
                if (cover.getVisibility() == View.VISIBLE) {
                    activity.loadServer();
                } else {
                    WebView web = activity.web;
                    if (web == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    web.reload();
                }
                return unit;
            case 2:
                activity.loadServer();
                return unit;
            default:
                RelayManager relayManager = RelayManager.INSTANCE;
                String serverId = activity.serverId;
                if (serverId == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("serverId");
                    throw null;
                }
                // Unlike the other branches, this one returns fetchSession's result instead of
                // Unit; false is passed through unchanged.
                return relayManager.fetchSession(activity, serverId, false);
        }
    }
}
