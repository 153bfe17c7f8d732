/*
 * Checks MainActivity's tabs against a StandInServer. start() fills its data folder with one
 * bucket, one project holding a pom.xml, one app and an initialised git repository under
 * git/alice. Most tests pair first and then call open, which starts the activity and clicks a tab
 * by its label string id. Screens.waitFor then returns the visible texts once the expected text
 * appears. Pairing has to happen before the activity is built because the first tab loads during
 * setup. The last two tests skip pairing, or close the server after pairing, to reach the empty
 * state and the unreachable state.
 */
package com.telsavex.bucketcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telsavex.phone.PairActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.devicekey.RelayManager;
import app.relay.StartRequest;
import standin.StandInServer;
import testing.Pairing;
import testing.Screens;
import testing.StandIn;

/** The main screen against the stand-in server: each tab's list, the empty state, an unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private StandInServer server;

    @Before
    public void start() throws Exception {
        File data = standIn.data();
        new File(data, "buckets/photos").mkdirs();
        new File(data, "projects/shop").mkdirs();
        new File(data, "projects/shop/pom.xml").createNewFile();
        new File(data, "apps/demo").mkdirs();
        File repo = new File(data, "git/alice/tools");
        repo.mkdirs();
        // git init must exit with 0, so a missing git command fails setup here instead of failing
        // later in the code tab's assertion.
        assertEquals(0, new ProcessBuilder("git", "init", "-q", repo.getPath()).inheritIO().start().waitFor());
        server = standIn.start();
    }

    /** Starts MainActivity (its first tab loads) and, when tab is not 0, selects that tab. */
    private MainActivity open(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tab is a string resource id that doubles as the tab's visible label. 0 means stay on the
        // first tab, which setup has already loaded.
        if (tab != 0) {
            Screens.click(activity, activity.getString(tab));
        }
        return activity;
    }

    @Test
    public void terminalsTabIsFirstAndListsTheServersTerminals() {
        String id = Pairing.pair(server);
        // Starts a shell terminal on the server through the app's own API client before the
        // activity opens, so the terminals tab has a running entry to list.
        RelayManager.INSTANCE.createApiClient(RuntimeEnvironment.getApplication(), id)
                .startTerminal(new StartRequest(0, "host", "shell", "", ""));
        MainActivity activity = open(0);
        String texts = Screens.waitFor(activity, activity.getString(R.string.term_running));
        // The entry's label joins the shell's name and its environment, "host", with " · ".
        assertTrue(texts, texts.contains(activity.getString(R.string.term_shell) + " · host"));
        assertTrue(texts, texts.contains(activity.getString(R.string.term_new)));
    }

    @Test
    public void aiTabShowsTheEnvironmentAndItsTools() {
        Pairing.pair(server);
        MainActivity activity = open(R.string.tab_ai);
        String texts = Screens.waitFor(activity, activity.getString(R.string.term_env));
        // The newlines on both sides of "host" require it to be its own line, directly after the
        // environment heading.
        assertTrue(texts, texts.contains(activity.getString(R.string.term_env) + "\nhost\n"));
    }

    @Test
    public void bucketsTabListsTheBuckets() {
        Pairing.pair(server);
        MainActivity activity = open(R.string.tab_buckets);
        assertTrue(Screens.waitFor(activity, "photos").contains("photos"));
    }

    @Test
    public void codeTabListsProjectsAndGitRepositories() {
        Pairing.pair(server);
        MainActivity activity = open(R.string.tab_code);
        String texts = Screens.waitFor(activity, "shop");
        // The project is reported as "maven" because the shop folder holds a pom.xml.
        assertTrue(texts, texts.contains("maven"));
        // Switches the code tab to its git list, where the repository appears by its name, tools,
        // with its owner folder, alice.
        Screens.click(activity, activity.getString(R.string.code_git));
        texts = Screens.waitFor(activity, "tools");
        assertTrue(texts, texts.contains("alice"));
    }

    @Test
    public void buildTabListsTheApps() {
        Pairing.pair(server);
        MainActivity activity = open(R.string.tab_build);
        String texts = Screens.waitFor(activity, "demo");
        assertTrue(texts, texts.contains(activity.getString(R.string.build_footer)));
    }

    @Test
    public void withNoPairedServerTheEmptyStateOpensPairing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = Screens.waitFor(activity, activity.getString(R.string.add_server));
        assertTrue(texts, texts.contains(activity.getString(R.string.empty_title)));
        Screens.click(activity, activity.getString(R.string.add_server));
        // Clicking the empty state's button launches PairActivity. The test reads that launch from
        // the shadow's queue of started activities.
        assertEquals(PairActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServerThatCannotBeReachedShowsTheErrorAndRetry() {
        Pairing.pair(server);
        // The server is closed after pairing, so the stored entry exists but every request to it
        // fails.
        server.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String texts = Screens.waitFor(activity, activity.getString(R.string.retry));
        assertTrue(texts, texts.contains(activity.getString(R.string.err_unreachable)));
    }
}
