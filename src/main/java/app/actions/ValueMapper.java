package app.actions;

import app.devicekey.Server;
import app.relay.ApiClient;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 maps an ApiClient to the catalog folders for value. Any other mode maps a Server to an
 * updated copy that carries value and the current time.
 */
public final class ValueMapper implements Function1 {
    public final int mode;
    public final String value;

    public ValueMapper(int mode, String value) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.mode) {
            case 0:
                ApiClient client = (ApiClient) input;
                Intrinsics.checkNotNullParameter(client, "it");
                return client.fetchAi(this.value).folders;
            default:
                Server server = (Server) input;
                Intrinsics.checkNotNullParameter(server, "it");
                return Server.copyWith(server, null, null, null, null, null, null, null, 0, null, false, this.value, System.currentTimeMillis(), 1900543);
        }
    }
}
