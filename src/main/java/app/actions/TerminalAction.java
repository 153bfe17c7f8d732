/*
 * Runs one of the terminal screen's key and control actions against a TerminalActivity, chosen by
 * kind. Most kinds call a single activity method or send a control string. Kind 7 asks for
 * confirmation and hands kind 2 to the dialog. Kind 2 runs kind 3 in the background with
 * TerminalResultCallback kind 0 handling its outcome, and kind 3 posts the stop request. Kind 8
 * opens the terminal's attach websocket and returns the ApiClient it used; kind 3 returns the
 * parsed session and the rest return Unit.
 */
package app.actions;

import app.collections.AppSupport;
import app.devicekey.RelayManager;
import app.relay.ApiClient;
import app.util.AppUtils;

import com.telsavex.bucketcode.R;
import com.telsavex.bucketcode.TerminalActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// Actions of TerminalActivity merged into one class; kind selects which body runs.
public final class TerminalAction implements Function0 {
    /**
     * Values 0 to 8 select a branch in invoke; any other value sends ESC.
     */
    public final int kind;
    public final TerminalActivity activity;

    public TerminalAction(TerminalActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        int which = kind;
        Unit unit = Unit.INSTANCE;
        TerminalActivity terminalActivity = activity;
        switch (which) {
            case 0: {
                // Sends a literal tab character to the terminal.
                terminalActivity.sendInput("\t");
                return unit;
            }
            case 1:
                // Only flips the Ctrl flag and refreshes the Ctrl key; no input is sent here.
                terminalActivity.ctrlPressed = !terminalActivity.ctrlPressed;
                terminalActivity.updateCtrlKey();
                return unit;
            case 2: {
                // A new instance of kind 3 is the background work. Its result goes to
                // TerminalResultCallback kind 0, which shows an error message if the outcome
                // carries one.
                terminalActivity.runInBackground(new TerminalAction(terminalActivity, 3), new TerminalResultCallback(terminalActivity, 0));
                return unit;
            }
            case 3: {
                RelayManager relayManager = RelayManager.INSTANCE;
                String server = terminalActivity.serverId;
                // Reading serverId before it is set throws UninitializedPropertyAccessException
                // instead of sending a request.
                if (server == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("server");
                    throw null;
                }
                ApiClient api = relayManager.createApiClient(terminalActivity, server);
                String id = terminalActivity.sessionId;
                if (id == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                // The stop endpoint is addressed by the percent-encoded session id, and the JSON
                // reply is parsed into the returned session value.
                return AppSupport.Companion.parseSession(api.requestJson("POST", "/api/v1/terminals/" + AppUtils.percentEncode(id) + "/stop", null));
            }
            case 4: {
                terminalActivity.connect();
                return unit;
            }
            case 5: {
                terminalActivity.finish();
                return unit;
            }
            case 6: {
                terminalActivity.showKeyboard();
                return unit;
            }
            case 7: {
                String title = terminalActivity.getString(R.string.term_stop_ask);
                Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                // The session name is inserted into the detail text; an unset name throws before
                // any dialog appears.
                String name = terminalActivity.sessionName;
                if (name == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("name");
                    throw null;
                }
                String detail = terminalActivity.getString(R.string.term_stop_detail, name);
                String confirmLabel = terminalActivity.getString(R.string.term_stop);
                Intrinsics.checkNotNullExpressionValue(confirmLabel, "getString(...)");
                // The dialog is given kind 2 as its action, so stopping is started from there and
                // not from this branch.
                terminalActivity.showConfirmDialog(title, detail, confirmLabel, new TerminalAction(terminalActivity, 2));
                return unit;
            }
            case 8: {
                RelayManager relayManager = RelayManager.INSTANCE;
                String server = terminalActivity.serverId;
                if (server == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("server");
                    throw null;
                }
                ApiClient api = relayManager.createApiClient(terminalActivity, server);
                String id = terminalActivity.sessionId;
                if (id == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("id");
                    throw null;
                }
                TerminalSocketListener listener = new TerminalSocketListener(terminalActivity);
                // Replace the first "http" of the base URL with "ws" to get the websocket scheme.
                String baseUrl = api.baseUrl;
                int start = baseUrl.indexOf("http");
                if (start >= 0) {
                    int end = start + 4;
                    if (end < start) {
                        throw new IndexOutOfBoundsException("End index (" + end + ") is less than start index (" + start + ").");
                    }
                    baseUrl = new StringBuilder().append(baseUrl, 0, start).append("ws").append(baseUrl, end, baseUrl.length()).toString();
                }
                // The attach URL uses the percent-encoded session id, and the current session from
                // the client's sessionStore is passed along with the listener.
                ApiClient.openWebSocket(baseUrl + "/api/v1/terminals/" + AppUtils.percentEncode(id) + "/attach", api, listener, api.sessionStore.currentSession(), true);
                return api;
            }
            default: {
                // Sends a single ESC control character.
                terminalActivity.sendInput("\u001b");
                return unit;
            }
        }
    }
}
