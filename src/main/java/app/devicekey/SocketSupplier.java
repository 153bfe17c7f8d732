package app.devicekey;

/** Function reference to {@link PhoneSession#openSocket()} on its receiver. */
public final class SocketSupplier extends i4.g_2 implements h4.a_2 {
    public final int kind;

    public SocketSupplier(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode, int kind) {
        super(arity, receiver, owner, name, signature, flags, mode);
        this.kind = kind;
    }

    @Override
    public final Object a() {
        // Both kinds call openSocket on the bound PhoneSession, so an IOException from it
        // propagates unchecked.
        switch (this.kind) {
            case 0:
                return ((PhoneSession) this.c).openSocket();
            default:
                return ((PhoneSession) this.c).openSocket();
        }
    }
}
