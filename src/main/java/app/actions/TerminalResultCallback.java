package app.actions;

import app.devicekey.RelayManager;
import app.input.InputBuffer;
import app.relay.Direction;

import com.telsavex.bucketcode.TerminalActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Callbacks of TerminalActivity merged into one class; kind selects which body runs.
public final class TerminalResultCallback implements Function1 {
    /**
     * kind 0 handles the stop result, 1 sends raw bytes, 2 sends an arrow key, and any other value
     * handles a connection result.
     */
    public final int kind;
    public final TerminalActivity activity;

    public TerminalResultCallback(TerminalActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        int which = kind;
        Unit unit = Unit.INSTANCE;
        TerminalActivity terminalActivity = activity;
        switch (which) {
            case 0: {
                v3.e_2 result = (v3.e_2) obj;
                int flags = TerminalActivity.noFlags;
                Throwable error = v3.e_2.a(result.b);
                // Success is silent; only an error produces a message.
                if (error != null) {
                    terminalActivity.showMessage(terminalActivity.errorMessage(error));
                }
                return unit;
            }
            case 1: {
                byte[] bytes = (byte[]) obj;
                int flags = TerminalActivity.noFlags;
                Intrinsics.checkNotNullParameter(bytes, "b");
                w4.y_2 connection = terminalActivity.connection;
                // When there is no connection the bytes are dropped without error.
                if (connection != null) {
                    k5.k emptyBytes = k5.k.e;
                    k5.k payload = a2.f_2.h(bytes);
                    // Opcode 2 sends the bytes as a binary frame.
                    ((j5.g_2) connection).g(2, payload);
                }
                return unit;
            }
            case 2: {
                Direction direction = (Direction) obj;
                int flags = TerminalActivity.noFlags;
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
            default: {
                v3.e_2 result = (v3.e_2) obj;
                int flags = TerminalActivity.noFlags;
                Throwable error = v3.e_2.a(result.b);
                if (error != null) {
                    RelayManager relayManager = RelayManager.INSTANCE;
                    String server = terminalActivity.serverName;
                    if (server == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("server");
                        throw null;
                    }
                    // The failure goes to RelayManager before the error is shown. An unset
                    // serverName throws here, so no error is displayed.
                    relayManager.handleFailure(server, error);
                    terminalActivity.showError(terminalActivity.errorMessage(error));
                }
                return unit;
            }
        }
    }
}
