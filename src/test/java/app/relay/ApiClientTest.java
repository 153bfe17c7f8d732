/*
 * Robolectric tests that pair with the StandIn rule's local server, then drive an ApiClient from
 * RelayManager. One test lists environments, starts a terminal and runs a command through
 * TerminalActivity. The other swaps the cached session for a value the server never issued. It
 * checks that a 401 leads to a renewed session, both for a request and for the attach socket, and
 * that an error answer becomes an ApiException. Each test pairs anew, and expire and attach are
 * the shared helpers.
 */
package app.relay;

import android.content.Context;
import android.content.Intent;

import com.telsavex.bucketcode.TerminalActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.devicekey.PhoneSession;
import app.devicekey.RelayManager;
import standin.StandInServer;
import testing.Pairing;
import testing.StandIn;
import testing.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Each test gets a fresh server, started before it runs.
        server = standIn.start();
    }

    @Test
    public void listsEnvsStartsATerminalAndTalksToIt() {
        String id = Pairing.pair(server);
        ApiClient api = RelayManager.INSTANCE.createApiClient(context, id);
        ArrayList<Env> envs = api.listEnvs();
        assertEquals("host", envs.get(0).name);
        TermSession term = api.startTerminal(new StartRequest(8, "host", "shell", "", null));
        assertTrue(term.running);
        TerminalActivity screen = attach(id, term);
        // The shell expands 40+2, so seeing "out-42" proves the command ran rather than its input
        // being echoed back.
        screen.sendInput("echo out-$((40+2))\n");
        assertTrue(Screens.waitFor(screen, "out-42").contains("out-42"));
    }

    @Test
    public void expiredSessionIsRenewedOnceAndErrorsBecomeApiException() {
        String id = Pairing.pair(server);
        ApiClient api = RelayManager.INSTANCE.createApiClient(context, id);
        TermSession term = api.startTerminal(new StartRequest(8, "", "shell", "", null));
        // The server forgets the session the app holds: a request and the attach socket get a 401.
        String expired = expire(id);
        // The request after expiry still succeeds because the client renews, and the cached
        // session value then differs from "expired".
        assertEquals("host", ((Env) api.listEnvs().get(0)).name);
        assertNotEquals(expired, RelayManager.INSTANCE.getSession(id).session.value);
        // Expiring again means the attach socket, not a request, meets the 401 and has to renew.
        expire(id);
        TerminalActivity screen = attach(id, term);
        screen.sendInput("echo again-$((1+1))\n");
        assertTrue(Screens.waitFor(screen, "again-2").contains("again-2"));

        // An unknown environment gives a 404 with detail "not_found", which the screen turns into
        // a message naming the environment.
        ApiException error = assertThrows(ApiException.class, () ->
                api.startTerminal(new StartRequest(8, "nope", "shell", "", null)));
        assertEquals(404, error.code);
        assertEquals("not_found", error.detail);
        assertEquals("no environment nope", screen.errorMessage(error));
    }

    /** Replaces the app's cached session with one the server never gave out; returns its value. */
    private static String expire(String id) {
        // Changes RelayManager's cached session in place and copies every other field, so only the
        // value differs.
        PhoneSession phone = RelayManager.INSTANCE.getSession(id);
        Session s = phone.session;
        phone.session = new Session(s.cookie, "expired", s.days, s.user, s.addresses, s.start, s.remote);
        return "expired";
    }

    /** The terminal screen as the app opens it; waits until its attach socket is open. */
    private TerminalActivity attach(String id, TermSession term) {
        Intent intent = new Intent(context, TerminalActivity.class)
                .putExtra("server", id).putExtra("id", term.id).putExtra("name", term.tool);
        TerminalActivity screen = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        // The screen's text is the failure message. The wait lasts up to 10 seconds for the
        // connection to be set.
        assertTrue(Screens.texts(screen), Screens.settle(10000, () -> screen.connection != null));
        return screen;
    }
}
