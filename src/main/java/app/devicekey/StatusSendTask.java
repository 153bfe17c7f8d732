package app.devicekey;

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

/**
 * Flow: the default kind asks for confirmation, kind 0 schedules kind 1 in the background, and
 * kind 1 sends the action and returns an ActionResult.
 */
public final class StatusSendTask implements Function0 {
    public final int kind;
    public final StatusActivity activity;
    public final StatusAction request;

    public StatusSendTask(StatusActivity statusActivity, StatusAction remoteAction, int i5) {
        this.kind = i5;
        this.activity = statusActivity;
        this.request = remoteAction;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        try {
            String str;
            int i5 = this.kind;
            Unit unit = Unit.INSTANCE;
            StatusAction remoteAction = this.request;
            StatusActivity statusActivity = this.activity;
            switch (i5) {
                case 0:
                    int i6 = StatusActivity.defaultFlag;
                    statusActivity.runInBackground(new StatusSendTask(statusActivity, remoteAction, 1), new UiActionHandler(4, statusActivity, remoteAction));
                    return unit;
                case 1:
                    int i7 = StatusActivity.defaultFlag;
                    RelayManager relayManager = RelayManager.INSTANCE;
                    String str2 = statusActivity.id;
                    if (str2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("id");
                        throw null;
                    }
                    Pair pair = relayManager.resolveServer(statusActivity, str2);
                    Server server = (Server) pair.getFirst();
                    String str4 = (String) pair.getSecond();
                    ServerApi serverApi = RelayManager.settings;
                    String str5 = server.base;
                    PinStore addressList = server.getAddressList();
                    // The token is read straight from the "servers" preferences under "t." plus
                    // the server id.
                    SharedPreferences sharedPreferences = statusActivity.getApplicationContext().getSharedPreferences("servers", 0);
                    String str6 = statusActivity.id;
                    if (str6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("id");
                        throw null;
                    }
                    String string2 = sharedPreferences.getString("t.".concat(str6), null);
                    if (string2 == null) {
                        str = null;
                    } else {
                        try {
                            str = TokenStore.decrypt(string2);
                        } catch (Exception unused) {
                            str = null;
                        }
                    }
                    if (str == null) {
                        // With no usable token, the action fails as UNPAIRED before any request is
                        // made.
                        throw new PairingException(PairError.UNPAIRED, null, 6, 0);
                    }
                    String str7 = remoteAction.id;
                    serverApi.getClass();
                    Intrinsics.checkNotNullParameter(str4, "address");
                    Intrinsics.checkNotNullParameter(str5, "base");
                    Regex contentHolder = ServerApi.loopbackPattern;
                    // The body is {"id": followed by the quoted action id and a closing brace.
                    byte[] bytes = StringFormatter.concat("{\"id\":", AppUtils.quoteJson(str7), "}").getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    Map parseResponse = PairingUtils.parseResponse(serverApi.request("POST", StringFormatter.concat(StringsKt.trimEnd(str4, '/'), str5, "/action"), addressList, str, bytes, "application/json", 30000, "application/json", false));
                    // ok is true only when the response holds exactly Boolean TRUE. A missing or
                    // non-string "text" becomes an empty string.
                    boolean ok = Intrinsics.areEqual(parseResponse.get("ok"), Boolean.TRUE);
                    Object obj = parseResponse.get("text");
                    String str8 = obj instanceof String ? (String) obj : null;
                    return new ActionResult(str8 == null ? "" : str8, ok);
                default:
                    int i8 = StatusActivity.defaultFlag;
                    String str9 = remoteAction.title;
                    statusActivity.showConfirmDialog(str9, remoteAction.confirm, str9, new StatusSendTask(statusActivity, remoteAction, 0));
                    return unit;
            }
        } catch (Throwable th) {
            // Rethrows checked exceptions such as PairingException unchanged, so callers see the
            // original type.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
