package app.callbacks;

import java.util.Map;

import app.devicekey.Server;
import app.notify.support.AppUtils;
import app.relay.ApiClient;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One Function1 per kind: 1 and 8 ignore a background result; 2 lists the environments; 4 marks a
 * server unpaired; 5 and 7 mark its push registration sent or due; 6 formats a byte as two hex
 * digits; 10 percent-encodes a path segment; 11 and 12 write a JSON member and element; 14 steps
 * to an exception's cause.
 */
public final class ConsumerHandler implements Function1 {
    public final int kind;

    public ConsumerHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 2:
                return ((ApiClient) input).listEnvs();
            case 4:
                // Mask 1900543 replaces lastState and checkedAt only.
                return Server.copyWith((Server) input, null, null, null, null, null, null, null, 0, null, false, "unpaired", System.currentTimeMillis(), 1900543);
            case 5:
                // Mask 2064383 replaces pushSent only.
                return Server.copyWith((Server) input, null, null, null, null, null, null, null, 0, null, true, null, 0L, 2064383);
            case 6:
                return String.format("%02x", ((Byte) input) & 255);
            case 7:
                return Server.copyWith((Server) input, null, null, null, null, null, null, null, 0, null, false, null, 0L, 2064383);
            case 10:
                return app.util.AppUtils.percentEncode((String) input);
            case 11:
                Map.Entry entry = (Map.Entry) input;
                return AppUtils.quoteJson(String.valueOf(entry.getKey())) + ":" + AppUtils.toJsonValue(entry.getValue());
            case 12:
                return AppUtils.toJsonValue(input);
            case 14:
                return ((Throwable) input).getCause();
            case 1:
            case 8:
            default:
                return Unit.INSTANCE;
        }
    }
}
