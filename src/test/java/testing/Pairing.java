package testing;

import com.telsavex.phone.PairActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import app.devicekey.Server;
import app.messaging.TokenStore;
import standin.StandInServer;

/** Pairs the app with a stand-in server the way the app does it: PairActivity.startPairing. */
public final class Pairing {
    private Pairing() {
    }

    /**
     * Returns the id under which TokenStore keeps the paired server. The push relay setting points
     * at the stand-in, whose certificate the relay's plain HTTPS connection is set to trust.
     */
    public static String pair(StandInServer server) {
        System.setProperty("bucketcode.pushRelay", server.relayUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        TokenStore store = new TokenStore(RuntimeEnvironment.getApplication());
        int before = store.getIds().size();
        PairActivity activity = Robolectric.buildActivity(PairActivity.class).setup().get();
        activity.startPairing(server.address(), server.pin(), server.code(), server.base());
        if (!Screens.settle(15000, () -> store.getIds().size() > before)) {
            throw new AssertionError("not paired: " + Screens.texts(activity));
        }
        List<Server> all = store.getAllEntries();
        return all.get(all.size() - 1).id;
    }
}
