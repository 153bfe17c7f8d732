package a4;

import app.pairing.PairingUtils;

import z3.h_2;
import z3.i_2;

public final class b extends b4.a_2 {
    @Override
    public final h_2 e() {
        // Always returns i_2.b, whatever completion is wrapped.
        return i_2.b;
    }

    // Rethrows a failed result, otherwise passes it through.
    @Override
    public final Object n(Object result) {
        PairingUtils.throwIfFailure(result);
        return result;
    }

    public b(z3.c completion) {
        super(completion);
    }
}
