/*
 * Drives BuildActivity from start to finish against a StandInServer. start() creates an app folder
 * whose build.sh prints a line and then loops until a "go" file exists, and only then starts the
 * server. startBuild puts the paired server id and the app name in the intent, clicks the start
 * button and confirms the dialog. follow advances the main looper so the activity's periodic job
 * polls keep running until the wanted text appears. The "go" file must be created only after the
 * running state has been seen, because that file is what lets the build finish.
 */
package com.telsavex.bucketcode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;
import testing.Dialogs;
import testing.Pairing;
import testing.Screens;
import testing.StandIn;

/** Starting a build from BuildActivity and following its job against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BuildActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private File data;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        data = standIn.data();
        File app = new File(data, "apps/demo");
        app.mkdirs();
        // The build waits for the test's "go" file, so the screen is seen running first.
        Files.writeString(new File(app, "build.sh").toPath(),
                "echo compiling demo\nwhile [ ! -f go ]; do sleep 0.1; done\necho built demo\n");
        server = standIn.start();
    }

    /** Clicks "build_start" and confirms; returns the activity. */
    private BuildActivity startBuild(String app) {
        Intent intent = new Intent().putExtra("server", Pairing.pair(server)).putExtra("app", app);
        BuildActivity activity = Robolectric.buildActivity(BuildActivity.class, intent).setup().get();
        Screens.click(activity, activity.getString(R.string.build_start));
        Dialogs.confirm();
        return activity;
    }

    /** Lets the job's polls (every 2 s) run until the screen shows the text. */
    private static String follow(BuildActivity activity, String text) {
        // Runs up to 15 rounds. Each round gives the screen 1 s to show the text; if the text is
        // not there, it idles the main looper 2 s so the next poll fires. The texts are returned
        // either way, so the caller's assertion prints what was actually shown.
        for (int i = 0; i < 15 && !Screens.settle(1000, () -> Screens.texts(activity).contains(text)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        return Screens.texts(activity);
    }

    @Test
    public void aBuildShowsRunningThenDoneWithItsLogTail() throws Exception {
        BuildActivity activity = startBuild("demo");
        String texts = follow(activity, activity.getString(R.string.job_running));
        assertTrue(texts, texts.contains(activity.getString(R.string.job_running)));
        // Ends the wait loop in build.sh, so the script prints "built demo" and exits, and the job
        // can reach its done state.
        new File(data, "apps/demo/go").createNewFile();
        texts = follow(activity, "built demo");
        // The log tail must hold both echo lines in order, joined by a newline, so the earlier
        // output is kept along with the final line.
        assertTrue(texts, texts.contains(activity.getString(R.string.job_done)) && texts.contains("compiling demo\nbuilt demo"));
    }

    @Test
    public void aBuildOfAnAppTheServerDoesNotHaveShowsTheServersError() {
        BuildActivity activity = startBuild("nope");
        String title = activity.getString(R.string.build_start_failed);
        // There is no apps/nope folder, so the server rejects the build and the activity shows a
        // dialog titled build_start_failed. The test waits up to 10 s for it, then checks that the
        // message carries the server's "no app nope" text.
        assertTrue(Screens.settle(10000, () -> title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(failed).getMessage()), shadowOf(failed).getMessage().toString().contains("no app nope"));
    }
}
