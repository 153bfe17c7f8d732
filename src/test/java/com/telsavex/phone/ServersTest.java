package com.telsavex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsavex.bucketcode.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.messaging.TokenStore;
import standin.StandInServer;
import testing.Pairing;
import testing.Screens;

/** Issue 11: the servers list, a server's status screen, its actions and unpair, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    StandInServer server;
    String id;

    @Before
    public void pair() throws Exception {
        server = StandInServer.start(folder.newFolder("data"));
        id = Pairing.pair(server);
    }

    @After
    public void close() {
        server.close();
    }

    StatusActivity status() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class).putExtra("server", id);
        return Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
    }

    @Test
    public void aPairedServerShowsInTheListWithItsStateAndOpensItsStatus() {
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        String label = new TokenStore(activity).getEntry(id).getLabel();
        String texts = Screens.waitFor(activity, activity.getString(R.string.state_ok));
        assertTrue(texts, texts.contains(label + "\n" + activity.getString(R.string.state_ok)));
        click(activity, label);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("server"));
    }

    @Test
    public void theStatusScreenListsTheServersItemsAndActions() {
        StatusActivity activity = status();
        String texts = Screens.waitFor(activity, "Paired devices");
        assertTrue(texts, texts.contains("Paired devices\n1 paired"));
        assertTrue(texts, texts.contains("Rescan data folder\nSend test event\nClear events"));
    }

    @Test
    public void anActionRunsOnTheServerAndItsAnswerShows() {
        StatusActivity activity = status();
        Screens.waitFor(activity, "Send test event");
        click(activity, "Send test event");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Queue a test event?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String done = activity.getString(R.string.action_done, "Queued event test-1");
        Screens.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(done, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refresh after the action shows the server's new count of queued events.
        String texts = Screens.waitFor(activity, "1 queued");
        assertTrue(texts, texts.contains("Events\n1 queued"));
    }

    @Test
    public void unpairRemovesTheServerFromTheStoreAndTheList() {
        StatusActivity activity = status();
        click(activity, activity.getString(R.string.unpair));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TokenStore store = new TokenStore(activity);
        assertTrue(Screens.settle(10000, activity::isFinishing));
        assertFalse(store.getIds().contains(id));
        assertEquals(0, server.pairedCount());
        ServersActivity list = Robolectric.buildActivity(ServersActivity.class).setup().get();
        String texts = Screens.waitFor(list, list.getString(R.string.empty_title));
        assertTrue(texts, texts.contains(list.getString(R.string.empty_title)));
    }

    /** Clicks the view that shows the text, or its nearest clickable parent. */
    static void click(android.app.Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
