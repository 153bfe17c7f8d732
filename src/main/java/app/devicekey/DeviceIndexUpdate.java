package app.devicekey;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Copies a registration with only the index replaced by the stored value.
 */
public final class DeviceIndexUpdate implements Function1 {
    public final int index;

    public DeviceIndexUpdate(int index) {
        this.index = index;
    }

    @Override
    public final Object invoke(Object input) {
        Server current = (Server) input;
        Intrinsics.checkNotNullParameter(current, "it");
        return Server.copyWith(current, null, null, null, null, null, null, null, this.index, null, false, null, 0L, 2088959);
    }
}
