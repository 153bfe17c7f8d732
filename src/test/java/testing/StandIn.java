package testing;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.File;
import java.io.IOException;

import keystore.AndroidKeyStore;
import standin.StandInServer;

/**
 * A JUnit rule for a test against the stand-in server: a fresh data folder ("data" in a temporary
 * folder) the test may fill first, the server {@link #start() started} on it (and the app
 * {@link #pair() paired} with it), closed after the test's @After methods, before the folder is
 * deleted. The phone's keystore stand-in is installed first. {@link #paired()} starts and pairs
 * before the test's @Before methods.
 */
public final class StandIn extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private final boolean pairFirst;
    private File data;
    private StandInServer server;
    private String id;

    /** The test starts the server (and pairs) itself, after filling the data folder if it wants. */
    public StandIn() {
        this(false);
    }

    private StandIn(boolean pairFirst) {
        this.pairFirst = pairFirst;
    }

    /** A rule that starts the server on an empty data folder and pairs the app with it. */
    public static StandIn paired() {
        return new StandIn(true);
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return folder.apply(super.apply(base, description), description);
    }

    @Override
    protected void before() throws IOException {
        AndroidKeyStore.install();
        data = folder.newFolder("data");
        if (pairFirst) {
            pair();
        }
    }

    @Override
    protected void after() {
        if (server != null) {
            server.close();
        }
    }

    /** The data folder, empty until the test fills it. */
    public File data() {
        return data;
    }

    /** Starts the stand-in server on the data folder. */
    public StandInServer start() throws IOException {
        server = StandInServer.start(data);
        return server;
    }

    /** Starts the server if the test has not, pairs the app with it ({@link Pairing#pair}); returns its id. */
    public String pair() throws IOException {
        id = Pairing.pair(server != null ? server : start());
        return id;
    }

    /** The started server. */
    public StandInServer server() {
        return server;
    }

    /** The id under which the app keeps the paired server. */
    public String id() {
        return id;
    }
}
