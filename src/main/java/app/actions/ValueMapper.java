package app.actions;

import com.telsavex.bucketcode.NewSessionActivity;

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

    public ValueMapper(int mode, String str) {
        this.mode = mode;
        this.value = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                ApiClient it = (ApiClient) obj;
                int i = NewSessionActivity.DEFAULT_MODE;
                Intrinsics.checkNotNullParameter(it, "it");
                return it.fetchAi(this.value).folders;
            default:
                Server it2 = (Server) obj;
                Intrinsics.checkNotNullParameter(it2, "it");
                return Server.copyWith(it2, null, null, null, null, null, null, null, 0, null, false, this.value, System.currentTimeMillis(), 1900543);
        }
    }
}
