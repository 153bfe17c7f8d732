/*
 * Covers the terminal flow from session start to stop. startAndPair creates an environment folder
 * envs/box and a project folder, then pairs through the StandIn rule. openShell chooses the
 * environment and then the folder in NewSessionActivity, builds TerminalActivity from the intent
 * that starts, and waits for the activity's connection field. The tests then type a command into
 * the terminal view, stop the session through its button and confirmation dialog, or call
 * SessionStarter directly with an unknown environment to get the failure dialog.
 */
package com.telsavex.bucketcode;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

import app.actions.SessionStarter;
import testing.Dialogs;
import testing.Screens;
import testing.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: a shell started from NewSessionActivity, worked and stopped in TerminalActivity. */
@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void startAndPair() throws Exception {
        new File(standIn.data(), "envs/box").mkdirs();
        new File(standIn.data(), "projects/shop").mkdirs();
        standIn.pair();
    }

    /** NewSessionActivity: environment, then folder; returns the terminal it opens, attached. */
    TerminalActivity openShell() {
        NewSessionActivity pick = Robolectric.buildActivity(NewSessionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewSessionActivity.class).putExtra("server", standIn.id())).setup().get();
        BrowseTest.click(pick, "box");
        BrowseTest.click(pick, "/projects/shop");
        // Choosing the folder is what launches the next screen. The assertion checks that the
        // intent targets TerminalActivity before the test builds that activity from it.
        Intent next = BrowseTest.started(pick);
        assertEquals(TerminalActivity.class.getName(), next.getComponent().getClassName());
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, next).setup().get();
        // Waits up to 10 s for connection to become non-null. The tests type into or stop the
        // session only after this point.
        assertTrue("not attached", Screens.settle(10000, () -> terminal.connection != null));
        return terminal;
    }

    @Test
    public void aShellRunsWhatIsTyped() {
        TerminalActivity terminal = openShell();
        // Text goes in through the view's input connection, the way a soft keyboard sends it.
        // Enter is then sent as a separate key event to submit the line.
        terminal.view.onCreateInputConnection(new EditorInfo()).commitText("echo hi", 1);
        terminal.view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The command's output: a line ending in "hi" that is not the typed command's echo.
        Pattern output = Pattern.compile("(?m)^(?!.*echo).*\\bhi$");
        // The result of this wait is ignored. The assertion below repeats the match so that a
        // failure prints the whole terminal text.
        Screens.settle(10000, () -> output.matcher(terminal.view.getText()).find());
        assertTrue(terminal.view.getText().toString(), output.matcher(terminal.view.getText()).find());
    }

    @Test
    public void stopEndsTheSession() {
        TerminalActivity terminal = openShell();
        View stop = find(terminal.getWindow().getDecorView(), terminal.getString(R.string.term_stop));
        stop.performClick();
        // The stop confirmation is the most recent dialog, and confirming it is what ends the
        // session.
        Dialogs.confirm((AlertDialog) ShadowAlertDialog.getLatestDialog());
        String ended = terminal.getString(R.string.term_ended);
        // Only the beginning of status is checked against term_ended, so any text after it is
        // allowed.
        Screens.settle(10000, () -> terminal.status.getText().toString().startsWith(ended));
        assertTrue(terminal.status.getText().toString(), terminal.status.getText().toString().startsWith(ended));
    }

    @Test
    public void anUnknownEnvironmentFailsToStart() {
        NewSessionActivity pick = Robolectric.buildActivity(NewSessionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewSessionActivity.class).putExtra("server", standIn.id())).setup().get();
        // Called directly with the environment "nowhere", which has no folder under envs, so
        // starting the session has to fail.
        new SessionStarter(pick, "nowhere", "/projects", 0).invoke();
        String failed = pick.getString(R.string.term_start_failed);
        Screens.settle(10000, () -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(failed, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    static View find(View view, String description) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns the first view whose content description matches. If none matches, get(0) throws
        // IndexOutOfBoundsException.
        return found.get(0);
    }
}
