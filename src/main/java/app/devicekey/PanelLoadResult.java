/*
 * Handles the outcome of loading a panel session. On error, it reports the failure for the server
 * id and shows an error message. On success, the value is a pair of relay session and issued tile
 * session. It records the session URL as the activity's own address, picks an optional start path,
 * and builds cookie strings from the issued cookies. It then sets them on the session URL, with an
 * ActivityTask to continue once they are set.
 */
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
    public final Object invoke(Object input) {
        Outcome outcome = (Outcome) input;
        Object value = outcome.value;
        Throwable error = outcome.error;
        PanelActivity panelActivity = this.activity;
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
            Pair pair = (Pair) value;
            PhoneRelay session = (PhoneRelay) pair.getFirst();
            TileSession issued = (TileSession) pair.getSecond();
            // Only the session URL with a trailing slash is kept as the activity's own address.
            panelActivity.ownAddresses = CollectionsKt.listOf(session.getUrl() + "/");
            if (!this.clearPath) {
                // With clearPath false, the loaded flag is reset; with clearPath true, it is left
                // as is.
                panelActivity.loaded = false;
            }
            String pathExtra = panelActivity.getIntent().getStringExtra("path");
            String target = null;
            if (pathExtra != null) {
                String sanitizedPath = AppUtils.sanitizePath(pathExtra);
                // The path extra is used only when it is non-empty after sanitizing and clearPath
                // is false; otherwise target stays null.
                if (sanitizedPath.length() > 0 && !this.clearPath) {
                    target = sanitizedPath;
                }
            }
            // The session cookie is HttpOnly and SameSite=Lax. Example: cookie "sid" with value
            // "abc" becomes "sid=abc; Path=/; HttpOnly; SameSite=Lax".
            List sessionCookie = AppSupport.singletonOf(issued.cookie + "=" + issued.value + "; Path=/; HttpOnly; SameSite=Lax");
            ArrayList extraCookies = issued.extra;
            ArrayList extraCookieHeaders = new ArrayList(CollectionsKt.collectionSizeOrDefault(extraCookies, 10));
            int index = 0;
            int size = extraCookies.size();
            while (index < size) {
                Object item = extraCookies.get(index);
                index++;
                TileCookie tileCookie = (TileCookie) item;
                // Extra cookies get only Path=/, without HttpOnly or SameSite.
                extraCookieHeaders.add(tileCookie.name + "=" + tileCookie.value + "; Path=/");
            }
            // The session cookie comes first, followed by the extras in their original order.
            ArrayList allCookies = new ArrayList(CollectionsKt.plus(sessionCookie, extraCookieHeaders));
            PanelActivity.setCookies(session.getUrl(), allCookies, true, new ActivityTask(panelActivity, session, target, issued));
        }
        return Unit.INSTANCE;
    }
}
