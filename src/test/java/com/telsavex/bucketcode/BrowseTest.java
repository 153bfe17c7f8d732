/*
 * Robolectric tests of the browse, file and git screens against a data folder built before each
 * test. It holds a bucket file, a project file and a git repository with a main branch, a feature
 * branch one commit ahead and a pull ref. Each test starts a screen from an intent naming the
 * server and target, then waits for text through Screens. Rows are followed by clicking them,
 * taking the activity they started and building it. The git helper runs the git command, which
 * must be on the path.
 */
package com.telsavex.bucketcode;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testing.Screens;
import testing.StandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: the browse, file and git screens against the stand-in server's data folder. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void startAndPair() throws Exception {
        // The files are written before pairing, in the StandIn rule's data folder.
        File data = standIn.data();
        write(new File(data, "buckets/docs/guide/intro.txt"), "first line\nsecond line\n");
        write(new File(data, "projects/shop/src/Main.java"), "class Main {}\n");
        File repo = new File(data, "git/alice/demo");
        write(new File(repo, "README.md"), "# demo\n");
        write(new File(repo, "lib/util.txt"), "util\n");
        // -b main fixes the branch name whatever git's default is, which the "Branch\nmain" check
        // relies on.
        git(repo, "init", "-q", "-b", "main");
        git(repo, "add", ".");
        // Per-command -c settings supply an identity so the commit works without any global git
        // config.
        git(repo, "-c", "user.name=Alice", "-c", "user.email=alice@example.org", "commit", "-q", "-m", "First commit");
        git(repo, "checkout", "-q", "-b", "feature");
        // The empty commit puts feature one commit ahead of main, and its author and subject are
        // what the pull-request row shows.
        git(repo, "-c", "user.name=Bob", "-c", "user.email=bob@example.org", "commit", "-q", "--allow-empty", "-m", "Add feature");
        // This ref makes the git screen list pull request #3 from feature into main.
        git(repo, "update-ref", "refs/pull/3/head", "feature");
        // Switches back so main is the checked-out branch again.
        git(repo, "checkout", "-q", "main");
        standIn.pair();
    }

    @Test
    public void browseListsFoldersAndOpensChildren() {
        // Both "/" and "" are accepted as the root path.
        Activity bucket = start(screen(BrowseActivity.class).putExtra("bucket", "docs").putExtra("path", "/"));
        assertShows(openRow(bucket, "guide"), "intro.txt");
        Activity project = start(screen(BrowseActivity.class).putExtra("project", "shop").putExtra("path", ""));
        assertShows(openRow(project, "src"), "Main.java");
        // A missing path shows an error naming the path rather than an empty list.
        Activity missing = start(screen(BrowseActivity.class).putExtra("bucket", "docs").putExtra("path", "/nope"));
        assertShows(missing, "no such path /nope");
    }

    @Test
    public void fileShowsItsLines() {
        Activity file = start(screen(FileActivity.class).putExtra("bucket", "docs").putExtra("path", "guide/intro.txt"));
        // Lines are numbered from 1, followed by two spaces.
        assertShows(file, "1  first line\n2  second line");
        Activity project = start(screen(FileActivity.class).putExtra("project", "shop").putExtra("path", "src/Main.java"));
        assertShows(project, "1  class Main {}");
    }

    @Test
    public void gitShowsTheRepository() {
        Activity git = start(screen(GitActivity.class).putExtra("git_owner", "alice").putExtra("git_name", "demo"));
        assertShows(git, "First commit");
        assertShows(git, "Branch\nmain");
        // The pull-request row shows the subject, then the number, author, head branch and base
        // branch.
        assertShows(git, "Pull requests\nAdd feature\n#3 · Bob · feature → main");
        assertShows(openRow(git, "Browse files"), "README.md");
    }

    @Test
    public void gitBrowseListsTheTree() {
        Activity tree = start(screen(GitBrowseActivity.class)
                .putExtra("git_owner", "alice").putExtra("git_name", "demo").putExtra("git_ref", "main").putExtra("path", ""));
        assertShows(openRow(tree, "lib"), "util.txt");
    }

    Intent screen(Class<?> activity) {
        // Every screen reads the paired server's id from the "server" extra.
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("server", standIn.id());
    }

    /** Waits for the row with this title, clicks it and starts the activity it asked for. */
    static Activity openRow(Activity activity, String title) {
        click(activity, title);
        return start(started(activity));
    }

    /** The next screen the activity started (not a permission request), waiting for it if need be. */
    static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        Screens.settle(10000, () -> {
            // Skips started intents without a component, which are not screens. It returns false
            // while none are queued so that settle keeps polling.
            while (next[0] == null || next[0].getComponent() == null) {
                next[0] = shadowOf(activity).getNextStartedActivity();
                if (next[0] == null) {
                    return false;
                }
            }
            return true;
        });
        // The result of settle isn't checked, so this assertion gives a clear message when nothing
        // was started.
        assertTrue("nothing started by " + activity, next[0] != null);
        return next[0];
    }

    /** Waits until the screen shows the title, then clicks it (its row). */
    static void click(Activity activity, String title) {
        assertShows(activity, title);
        Screens.click(activity, title);
    }

    static Activity start(Intent intent) {
        try {
            // Builds the activity named by the intent's component and runs it through setup, so it
            // is created, started and resumed.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void assertShows(Activity activity, String text) {
        // waitFor returns the text shown, which the failure message includes.
        String shown = Screens.waitFor(activity, text);
        assertTrue("expected \"" + text + "\" in:\n" + shown, shown.contains(text));
    }

    static void write(File file, String text) throws Exception {
        // Creates any missing parent folders first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void git(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "git";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // inheritIO sends git's output to the test log, and a nonzero exit fails the test.
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        assertTrue("git failed", p.waitFor() == 0);
    }
}
