/*
 * Sends a remote action to a paired server after the user confirms it. A kind other than 0 and 1
 * shows a dialog whose confirm action is kind 0. Kind 0 schedules kind 1 in the background with
 * UiActionHandler 4, and kind 1 does the network work and returns an ActionResult. The server,
 * address, pins and decrypted token all derive from the status activity's id, which must be set
 * before kind 1 runs.
 */
package app.devicekey;

import android.content.Context;
import android.content.SharedPreferences;

import com.telsavex.phone.StatusActivity;

import app.async.UiActionHandler;

import app.text.StringFormatter;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.messaging.PinStore;
import app.messaging.TokenStore;

import app.pairing.PairingUtils;

import app.relay.ActionResult;
import app.relay.PairError;
import app.relay.PairingException;
import app.relay.StatusAction;
import app.relay.ServerApi;

import app.notify.support.AppUtils;

import kotlin.Pair;
import kotlin.Unit;

import java.util.Map;

public final class StatusSendTask implements Function0 {
    public final int kind;
    public final StatusActivity activity;
    public final StatusAction request;

    public StatusSendTask(StatusActivity statusActivity, StatusAction remoteAction, int kind) {
        this.kind = kind;
        this.activity = statusActivity;
        this.request = remoteAction;
    }

    @Override
    public final Object invoke() {
        try {
            String token;
            int which = this.kind;
            Unit unit = Unit.INSTANCE;
            StatusAction remoteAction = this.request;
            StatusActivity statusActivity = this.activity;
            switch (which) {
                case 0: {
                    statusActivity.runInBackground(new StatusSendTask(statusActivity, remoteAction, 1), new UiActionHandler(4, statusActivity, remoteAction));
                    return unit;
                }
                case 1: {
                    RelayManager relayManager = RelayManager.INSTANCE;
                    String serverId = statusActivity.id;
                    // A null id raises Kotlin's uninitialized-property exception; the throw null
                    // after it is never reached.
                    if (serverId == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("id");
                        throw null;
                    }
                    // resolveServer yields the stored Server and the address string to contact.
                    Pair pair = relayManager.resolveServer(statusActivity, serverId);
                    Server server = (Server) pair.getFirst();
                    String address = (String) pair.getSecond();
                    ServerApi serverApi = RelayManager.serverApi;
                    String base = server.base;
                    PinStore pins = server.getPinStore();
                    // The token is read straight from the "servers" preferences under "t." plus
                    // the id, the same key StatusTask removes on unpair.
                    SharedPreferences sharedPreferences = statusActivity.getApplicationContext().getSharedPreferences("servers", Context.MODE_PRIVATE);
                    String tokenServerId = statusActivity.id;
                    if (tokenServerId == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("id");
                        throw null;
                    }
                    String sealedToken = sharedPreferences.getString("t.".concat(tokenServerId), null);
                    if (sealedToken == null) {
                        token = null;
                    } else {
                        try {
                            // A stored token that fails to decrypt is treated the same as a
                            // missing one.
                            token = TokenStore.decrypt(sealedToken);
                        } catch (Exception ignored) {
                            token = null;
                        }
                    }
                    if (token == null) {
                        // Without a token the action is never sent, and the caller gets a
                        // PairingException marked UNPAIRED.
                        throw new PairingException(PairError.UNPAIRED, null, 6, 0);
                    }
                    String actionId = remoteAction.id;
                    serverApi.getClass();
                    Intrinsics.checkNotNullParameter(address, "address");
                    Intrinsics.checkNotNullParameter(base, "base");
                    // The body is a one-field JSON object whose id value comes from
                    // AppUtils.quoteJson, encoded as UTF-8.
                    byte[] bytes = StringFormatter.concat("{\"id\":", AppUtils.quoteJson(actionId), "}").getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    // The URL drops every trailing slash from the address, then appends base and
                    // "/action"; for address "relay//" and base "/x" it is "relay/x/action".
                    Map response = PairingUtils.parseResponse(serverApi.request("POST", StringFormatter.concat(StringsKt.trimEnd(address, '/'), base, "/action"), pins, token, bytes, "application/json", 30000, "application/json", false));
                    // ok is true only when the response holds Boolean.TRUE under "ok"; a missing
                    // or string value gives false. A missing or non-string text becomes an empty
                    // string.
                    boolean ok = Intrinsics.areEqual(response.get("ok"), Boolean.TRUE);
                    Object textValue = response.get("text");
                    String text = textValue instanceof String ? (String) textValue : null;
                    return new ActionResult(text == null ? "" : text, ok);
                }
                default: {
                    String title = remoteAction.title;
                    // The action's title serves as both dialog title and confirm button label;
                    // remoteAction.confirm fills the slot the unpair dialog uses for its detail
                    // text.
                    statusActivity.showConfirmDialog(title, remoteAction.confirm, title, new StatusSendTask(statusActivity, remoteAction, 0));
                    return unit;
                }
            }
        } catch (Throwable error) {
            // Every throwable, including PairingException, reaches the caller unchanged.
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
