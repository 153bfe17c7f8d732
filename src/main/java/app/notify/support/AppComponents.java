package app.notify.support;

import android.content.Context;

import e0.k;

import f0.j_2;
import f0.m;

import m0.e_2;

import app.messaging.PinStore;
import messaging.StoreInitializer;

import t0.g_2;

public final class AppComponents {
    public Context context;

    public j_2 createComponents() {
        Context context = this.context;
        if (context == null) {
            throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
        }
        j_2 result = new j_2();
        result.b = h0.a_2.a(m.a);
        k2.c contextHolder = new k2.c(4, context);
        result.c = contextHolder;
        k2.c derivedHolder = new k2.c(3, contextHolder);
        result.d = h0.a_2.a(new d2.b(4, contextHolder, derivedHolder));
        k2.c holder = result.c;
        result.e = new e_2(holder, 1);
        u3.a_2 provider = h0.a_2.a(new e_2(holder, 0));
        e_2 entryProvider = result.e;
        u3.a_2 storeProvider = h0.a_2.a(new d2.b(9, entryProvider, provider));
        result.f = storeProvider;
        g_2 config = new g_2();
        k2.c sharedHolder = result.c;
        d0.c combined = new d0.c(sharedHolder, storeProvider, config, 8);
        u3.a_2 firstProvider = result.b;
        u3.a_2 secondProvider = result.d;
        PinStore pinStore = new PinStore(firstProvider, secondProvider, combined, storeProvider, storeProvider);
        k linked = new k(sharedHolder, secondProvider, storeProvider, combined, firstProvider, storeProvider, storeProvider);
        StoreInitializer initializer = new StoreInitializer(firstProvider, storeProvider, combined, storeProvider);
        result.g = h0.a_2.a(new d0.c(pinStore, linked, initializer, 4));
        return result;
    }
}
