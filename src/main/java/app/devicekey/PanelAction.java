package app.devicekey;

import android.view.View;
import android.webkit.WebView;

import com.telsavex.phone.PanelActivity;

/**
 * Panel actions: 0 finishes, 1 retries or reloads, 2 loads the server, and any other value
 * connects the panel and returns that result.
 */
public final class PanelAction implements h4.a_2 {
    public final int action;
    public final PanelActivity activity;

    public PanelAction(PanelActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object a() {
        int action = this.action;
        v3.i_2 unit = v3.i_2.a;
        PanelActivity activity = this.activity;
        switch (action) {
            case 0:
                int i = PanelActivity.defaultFlag;
                activity.finish();
                return unit;
            case 1:
                View coverView = activity.cover;
                if (coverView == null) {
                    i4.h_2.h("cover");
                    throw null;
                }
                // While the cover is VISIBLE the server is loaded again; otherwise only the
                // current page reloads.
                if (coverView.getVisibility() == 0) {
                    activity.loadServer();
                } else {
                    WebView mWebView = activity.webView;
                    if (mWebView == null) {
                        i4.h_2.h("web");
                        throw null;
                    }
                    mWebView.reload();
                }
                return unit;
            case 2:
                int i2 = PanelActivity.defaultFlag;
                activity.loadServer();
                return unit;
            default:
                int i3 = PanelActivity.defaultFlag;
                RelayHolder clientRelay = RelayHolder.INSTANCE;
                String serverId = activity.serverId;
                if (serverId == null) {
                    i4.h_2.h("serverId");
                    throw null;
                }
                // serverId must already be set, otherwise this throws before connecting.
                return RelayHolder.INSTANCE.connectPanel(activity, serverId, false);
        }
    }
}
