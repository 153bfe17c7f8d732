package app.devicekey;

import com.telsavex.phone.PanelActivity;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActivityTask;
import app.collections.AppSupport;
import app.relay.Event;
import app.relay.PhoneRelay;
import app.relay.TileCookie;
import app.relay.TileSession;
import app.util.AppUtils;

public final class PanelLoadResult implements h4.l_2 {
    public final PanelActivity activity;
    public final boolean clearPath;

    public PanelLoadResult(PanelActivity panelActivity, boolean clearPath) {
        this.activity = panelActivity;
        this.clearPath = clearPath;
    }

    @Override
    public final Object g(Object p0) {
        // The value is either a failure or a pair made of a relay session and an issued tile
        // session.
        Object value = ((v3.e_2) p0).b;
        int i = PanelActivity.defaultFlag;
        Throwable error = v3.e_2.a(value);
        PanelActivity panelActivity = this.activity;
        // A failure is reported against this server and shown to the user; a failure value then
        // skips all the loading below.
        if (error != null) {
            RelayHolder relay = RelayHolder.INSTANCE;
            String serverId = panelActivity.serverId;
            if (serverId == null) {
                i4.h_2.h("serverId");
                throw null;
            }
            relay.reportFailure(serverId, error);
            panelActivity.showError(panelActivity.errorMessage(error));
        }
        if (!(value instanceof v3.d_2)) {
            v3.c res = (v3.c) value;
            PhoneRelay session = (PhoneRelay) res.b;
            TileSession issued = (TileSession) res.c;
            panelActivity.pendingCookies = AppSupport.singletonOf(session.getUrl() + "/");
            // Only a non-clearing load resets loaded; a clearing load also ignores the intent's
            // path.
            if (!this.clearPath) {
                panelActivity.loaded = false;
            }
            String stringExtra = panelActivity.getIntent().getStringExtra("path");
            String target = null;
            if (stringExtra != null) {
                m4.e_2 linkPattern = Event.LINK_PATTERN;
                String sanitizeWeb = AppUtils.sanitizePath(stringExtra);
                // An empty sanitized path, or a clearing load, leaves target null.
                if (sanitizeWeb.length() > 0 && !this.clearPath) {
                    target = sanitizeWeb;
                }
            }
            // The session cookie is HttpOnly with SameSite=Lax. Extra tile cookies only get
            // Path=/; for example, name a and value b give "a=b; Path=/".
            List sessionCookie = AppSupport.singletonOf(issued.cookie + "=" + issued.value + "; Path=/; HttpOnly; SameSite=Lax");
            ArrayList arrayList = issued.extra;
            ArrayList arrayList2 = new ArrayList(w3.i_2.J(arrayList));
            int nextIndex = 0;
            int size = arrayList.size();
            while (nextIndex < size) {
                Object o = arrayList.get(nextIndex);
                nextIndex++;
                TileCookie tileCookie = (TileCookie) o;
                arrayList2.add(tileCookie.name + "=" + tileCookie.value + "; Path=/");
            }
            // The session cookie comes first, followed by the extra cookies in their issued order.
            ArrayList allCookies = w3.g_2.W(sessionCookie, arrayList2);
            PanelActivity.setCookies(session.getUrl(), allCookies, true, new ActivityTask(panelActivity, session, target, issued));
        }
        return v3.i_2.a;
    }
}
