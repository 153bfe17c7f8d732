package app.actions;

import app.devicekey.RelayManager;
import app.messaging.Outcome;
import app.relay.Direction;
import app.terminal.InputBuffer;

import com.telsavex.bucketcode.TerminalActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.WebSocket;
import okio.ByteString;

// Callbacks of TerminalActivity merged into one class; kind selects which body runs.
public final class TerminalResultCallback implements Function1 {
    /**
     * kind 0 handles the stop result, 1 sends raw bytes, 2 sends an arrow key, 4 sends text typed on
     * the terminal view, and any other value handles a connection result.
     */
    public final int kind;
    public final TerminalActivity activity;

    public TerminalResultCallback(TerminalActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object input) {
        int which = kind;
        Unit unit = Unit.INSTANCE;
        TerminalActivity terminalActivity = activity;
        switch (which) {
            case 0: {
                Outcome result = (Outcome) input;
                Throwable error = result.error;
                // Success is silent; only an error produces a message.
                if (error != null) {
                    terminalActivity.showMessage(terminalActivity.errorMessage(error));
                }
                return unit;
            }
            case 1: {
                byte[] bytes = (byte[]) input;
                Intrinsics.checkNotNullParameter(bytes, "b");
                WebSocket connection = terminalActivity.connection;
                // When there is no connection the bytes are dropped without error.
                if (connection != null) {
                    ByteString payload = ByteString.of(bytes);
                    // A ByteString goes out as a binary frame.
                    connection.send(payload);
                }
                return unit;
            }
            case 2: {
                Direction direction = (Direction) input;
                Intrinsics.checkNotNullParameter(direction, "d");
                StreamSink session = terminalActivity.session;
                // The session must be set before arrow keys are handled; otherwise this throws.
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                InputBuffer inputBuffer = session.decoder;
                terminalActivity.sendInput((inputBuffer != null && inputBuffer.isEnabled(1) ? "\u001bO" : "\u001b[") + direction.key);
                return unit;
            }
            case 4: {
                String text = (String) input;
                // A single character goes through the key bar's Ctrl mapping (ActionRunnable 13).
                if (text.length() == 1) {
                    new ActionRunnable(13, terminalActivity, text).invoke();
                } else {
                    terminalActivity.sendInput(text);
                }
                return unit;
            }
            default: {
                Outcome result = (Outcome) input;
                Throwable error = result.error;
                if (error != null) {
                    RelayManager relayManager = RelayManager.INSTANCE;
                    String server = terminalActivity.serverId;
                    if (server == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("server");
                        throw null;
                    }
                    // The failure goes to RelayManager before the error is shown. An unset
                    // serverId throws here, so no error is displayed.
                    relayManager.handleFailure(server, error);
                    terminalActivity.showError(terminalActivity.errorMessage(error));
                }
                return unit;
            }
        }
    }
}
