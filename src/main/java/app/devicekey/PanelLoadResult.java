package app.devicekey;

import com.telsavex.phone.PanelActivity;

import java.util.ArrayList;
import java.util.List;

import app.actions.ActivityTask;
import app.collections.AppSupport;
import app.messaging.Outcome;
import app.relay.Event;
import app.relay.PhoneRelay;
import app.relay.TileCookie;
import app.relay.TileSession;
import app.util.AppUtils;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class PanelLoadResult implements Function1 {
    public final PanelActivity activity;
    public final boolean clearPath;

    public PanelLoadResult(PanelActivity panelActivity, boolean clearPath) {
        this.activity = panelActivity;
        this.clearPath = clearPath;
    }

    @Override
    public final Object invoke(Object p0) {
        // The value is either a failure or a pair made of a relay session and an issued tile
        // session.
        Outcome outcome = (Outcome) p0;
        Object value = outcome.value;
        int i = PanelActivity.defaultFlag;
        Throwable error = outcome.error;
        PanelActivity panelActivity = this.activity;
        // A failure is reported against this server and shown to the user; a failure value then
        // skips all the loading below.
        if (error != null) {
            RelayManager relay = RelayManager.INSTANCE;
            String serverId = panelActivity.serverId;
            if (serverId == null) {
                Intrinsics.throwUninitializedPropertyAccessException("serverId");
                throw null;
            }
            relay.handleFailure(serverId, error);
            panelActivity.showError(panelActivity.errorMessage(error));
        }
        if (error == null) {
            Pair res = (Pair) value;
            PhoneRelay session = (PhoneRelay) res.getFirst();
            TileSession issued = (TileSession) res.getSecond();
            panelActivity.pendingCookies = CollectionsKt.listOf(session.getUrl() + "/");
            // Only a non-clearing load resets loaded; a clearing load also ignores the intent's
            // path.
            if (!this.clearPath) {
                panelActivity.loaded = false;
            }
            String stringExtra = panelActivity.getIntent().getStringExtra("path");
            String target = null;
            if (stringExtra != null) {
                Regex linkPattern = Event.LINK_PATTERN;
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
            ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
            int nextIndex = 0;
            int size = arrayList.size();
            while (nextIndex < size) {
                Object o = arrayList.get(nextIndex);
                nextIndex++;
                TileCookie tileCookie = (TileCookie) o;
                arrayList2.add(tileCookie.name + "=" + tileCookie.value + "; Path=/");
            }
            // The session cookie comes first, followed by the extra cookies in their issued order.
            ArrayList allCookies = new ArrayList(CollectionsKt.plus(sessionCookie, arrayList2));
            PanelActivity.setCookies(session.getUrl(), allCookies, true, new ActivityTask(panelActivity, session, target, issued));
        }
        return Unit.INSTANCE;
    }
}
