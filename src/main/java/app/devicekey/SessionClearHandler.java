/*
 * Error callback that clears the session token. Both kind values behave the same way.
 */
package app.devicekey;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SessionClearHandler implements Function1 {
    public final int kind;
    public final PhoneSession session;

    public SessionClearHandler(PhoneSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 0:
                Exception error = (Exception) input;
                // A null exception throws here, before the token is touched.
                Intrinsics.checkNotNullParameter(error, "it");
                this.session.token = null;
                return Unit.INSTANCE;
            default:
                Exception failure = (Exception) input;
                Intrinsics.checkNotNullParameter(failure, "it");
                this.session.token = null;
                return Unit.INSTANCE;
        }
    }
}
