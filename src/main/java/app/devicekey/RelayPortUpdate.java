package app.devicekey;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Copies a server record with only the relay port replaced by the stored value.
 */
public final class RelayPortUpdate implements Function1 {
    public final int relayPort;

    public RelayPortUpdate(int relayPort) {
        this.relayPort = relayPort;
    }

    @Override
    public final Object invoke(Object input) {
        Server current = (Server) input;
        Intrinsics.checkNotNullParameter(current, "it");
        return Server.copyWith(current, null, null, null, null, null, null, null, this.relayPort, null, false, null, 0L, 2088959);
    }
}
