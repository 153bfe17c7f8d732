/*
 * Robolectric tests of pairing against the StandIn rule's local server. One checks what a
 * successful pairing stores, that the server resolves to its loopback address, and that a session
 * can be fetched. The other checks that a wrong code or a mismatched certificate pin fails without
 * pairing anything.
 */
package app.relay;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.devicekey.DeviceKeys;
import app.devicekey.RelayManager;
import app.devicekey.Server;
import app.messaging.PinStore;
import app.messaging.TokenStore;
import kotlin.Pair;
import standin.StandInServer;
import testing.Pairing;
import testing.StandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = standIn.start();
    }

    @Test
    public void pairedServerIsStoredAndReachedAgain() {
        Context context = RuntimeEnvironment.getApplication();
        String id = Pairing.pair(server);
        Server stored = new TokenStore(context).getEntry(id);
        // The stored entry's first address carries the server's certificate pin.
        assertEquals(server.pin(), stored.addresses.get(0).pin);
        Pair<Server, String> resolved = RelayManager.INSTANCE.resolveServer(context, id);
        // A trailing slash is stripped before comparing, since the resolved URL may end with one.
        assertEquals("https://127.0.0.1:" + server.port(), resolved.getSecond().replaceAll("/$", ""));
        Session session = RelayManager.INSTANCE.fetchSession(context, id, false).getSecond();
        assertEquals("bcsession", session.cookie);
        assertEquals(1, server.pairedCount());
        // The device key is looked up under "phone-device." plus the server id, then
        // base64url-encoded to match what the server recorded.
        String key = RelayUtil.base64UrlEncode(DeviceKeys.Companion.getPublicKeyBytes("phone-device." + id));
        // The server's first record must hold this key and "software", twice over.
        assertArrayEquals(new String[] {key, "software", key, "software"}, server.deviceKeys().get(0));
    }

    @Test
    public void wrongCodeAndWrongPinFail() {
        ServerApi api = RelayManager.serverApi;
        PinStore pinned = new PinStore(Collections.singletonList(server.pin()));
        // With the correct pin but a code of ten zeros, the server refuses the code.
        PairingException wrongCode = assertThrows(PairingException.class, () ->
                api.pair(server.address(), server.base(), pinned, "0000000000", "phone", null, ""));
        assertEquals(PairError.WRONG_CODE, wrongCode.kind);
        // With a pin that the server's certificate doesn't match, the error is CERTIFICATE and its
        // detail holds the pin actually presented.
        PinStore other = new PinStore(Collections.singletonList("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
        PairingException wrongPin = assertThrows(PairingException.class, () ->
                api.pair(server.address(), server.base(), other, server.code(), "phone", null, ""));
        assertEquals(PairError.CERTIFICATE, wrongPin.kind);
        assertEquals(server.pin(), wrongPin.detail);
        // Neither failed attempt leaves a pairing on the server.
        assertEquals(0, server.pairedCount());
    }
}
