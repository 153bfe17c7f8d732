package a5;

import java.io.IOException;

import w4.t_2;

public final class a_2 implements w4.n_2 {
    public static final a_2 a = new a_2();

    @Override
    public final t_2 a(b5.g_2 chain) {
        try {
            j_2 call = chain.a;
            // These checks run under the call's lock, the same lock that guards setting both flags
            // below.
            synchronized (call) {
                if (!call.o_2) {
                    throw new IllegalStateException("released");
                }
                if (call.n) {
                    throw new IllegalStateException("Check failed.");
                }
                if (call.m_2) {
                    throw new IllegalStateException("Check failed.");
                }
            }
            f_2 finder = call.i;
            w4.q_2 client = call.b_2;
            b5.e_2 codec;
            try {
                codec = finder.a(chain.f, chain.g, chain.h, client.g, !i4.h_2.a((String) chain.e.b_2, "GET")).j(client, chain);
            } catch (q_2 routeFailure) {
                finder.c(routeFailure.c);
                throw routeFailure;
            } catch (IOException failure) {
                finder.c(failure);
                throw new q_2(failure);
            }
            e_2 exchange = new e_2(call, finder, codec);
            call.l = exchange;
            call.q = exchange;
            synchronized (call) {
                call.m_2 = true;
                call.n = true;
            }
            // Cancellation is checked only after the exchange has been attached to the call.
            if (call.p) {
                throw new IOException("Canceled");
            }
            return b5.g_2.a(chain, 0, exchange, null, 61).b(chain.e);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
