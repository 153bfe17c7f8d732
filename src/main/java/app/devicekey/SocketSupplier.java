/*
 * Supplier whose invoke opens a new TLS socket through openSocket on its receiver. The kind value
 * does not change the result, and the receiver must be a PhoneSession or the cast throws.
 */
package app.devicekey;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Function reference to {@link PhoneSession#openSocket()} on its receiver. */
public final class SocketSupplier extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    public SocketSupplier(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode, int kind) {
        // The arity, receiver, owner, name, signature and flags go to the Kotlin function
        // reference base class.
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ((PhoneSession) this.receiver).openSocket();
            default:
                return ((PhoneSession) this.receiver).openSocket();
        }
    }
}
