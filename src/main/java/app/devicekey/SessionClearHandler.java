package app.devicekey;

/**
 * Error callback. Whatever the exception, the phone session's token is set to null, and both kind
 * values take the same path.
 */
public final class SessionClearHandler implements h4.l_2 {
    public final int kind;
    public final PhoneSession session;

    public SessionClearHandler(PhoneSession session, int kind) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public final Object g(Object p0) {
        switch (this.kind) {
            case 0:
                Exception it = (Exception) p0;
                i4.h_2.e(it, "it");
                this.session.token = null;
                return v3.i_2.a;
            default:
                Exception it2 = (Exception) p0;
                i4.h_2.e(it2, "it");
                this.session.token = null;
                return v3.i_2.a;
        }
    }
}
