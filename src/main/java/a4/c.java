package a4;

import app.pairing.PairingUtils;

import z3.h_2;

/**
 * Unlike b, the context comes from the caller instead of being fixed.
 */
public final class c extends b4.c {
    // Rethrows a failed result, otherwise passes it through.
    @Override
    public final Object n(Object result) {
        PairingUtils.throwIfFailure(result);
        return result;
    }

    public c(z3.c completion, h_2 context) {
        super(completion, context);
    }
}
