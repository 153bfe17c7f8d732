/*
 * Tests the servers list and StatusActivity with a server already paired by the StandIn rule.
 * status() opens the status screen for that server's id. The tests read the server's label from
 * TokenStore, wait for texts fetched from the server, click entries by their text and confirm
 * dialogs. The two unpair tests compare two cases. With the server reachable, the activity
 * finishes and the server's pairing count drops to 0. With the server closed, the entry is still
 * removed locally and a dialog reports this.
 */
package com.telsavex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.telsavex.bucketcode.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.messaging.TokenStore;
import testing.Dialogs;
import testing.Screens;
import testing.StandIn;

/** Issue 11: the servers list, a server's status screen, its actions and unpair, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    @Rule
    public final StandIn standIn = StandIn.paired();

    StatusActivity status() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class).putExtra("server", standIn.id());
        return Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
    }

    @Test
    public void aPairedServerShowsInTheListWithItsStateAndOpensItsStatus() {
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        String label = new TokenStore(activity).getEntry(standIn.id()).getLabel();
        String texts = Screens.waitFor(activity, activity.getString(R.string.state_ok));
        // The label line is followed directly by the state line, which ties the state to this
        // server's entry.
        assertTrue(texts, texts.contains(label + "\n" + activity.getString(R.string.state_ok)));
        Screens.click(activity, label);
        // Clicking the entry must start StatusActivity with the same id in its server extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(standIn.id(), next.getStringExtra("server"));
    }

    @Test
    public void theStatusScreenListsTheServersItemsAndActions() {
        StatusActivity activity = status();
        String texts = Screens.waitFor(activity, "Paired devices");
        // "1 paired" counts the single pairing made by the rule.
        assertTrue(texts, texts.contains("Paired devices\n1 paired"));
        assertTrue(texts, texts.contains("Rescan data folder\nSend test event\nClear events"));
    }

    @Test
    public void anActionRunsOnTheServerAndItsAnswerShows() {
        StatusActivity activity = status();
        Screens.waitFor(activity, "Send test event");
        Screens.click(activity, "Send test event");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Queue a test event?", shadowOf(confirm).getMessage().toString());
        Dialogs.confirm(confirm);
        // action_done is formatted with the server's answer, "Queued event test-1".
        String done = activity.getString(R.string.action_done, "Queued event test-1");
        // Waits for a dialog other than the confirmation: the one that shows the action's result.
        Screens.settle(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(done, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refresh after the action shows the server's new count of queued events.
        String texts = Screens.waitFor(activity, "1 queued");
        assertTrue(texts, texts.contains("Events\n1 queued"));
    }

    @Test
    public void unpairRemovesTheServerFromTheStoreAndTheList() {
        StatusActivity activity = status();
        Screens.click(activity, activity.getString(R.string.unpair));
        Dialogs.confirm();
        TokenStore store = new TokenStore(activity);
        // The activity finishing signals that unpair has completed, so the store and the server
        // are checked only after that.
        assertTrue(Screens.settle(10000, activity::isFinishing));
        assertFalse(store.getIds().contains(standIn.id()));
        assertEquals(0, standIn.server().pairedCount());
        ServersActivity list = Robolectric.buildActivity(ServersActivity.class).setup().get();
        // A newly built list shows the empty state because no paired server remains.
        String texts = Screens.waitFor(list, list.getString(R.string.empty_title));
        assertTrue(texts, texts.contains(list.getString(R.string.empty_title)));
    }

    @Test
    public void unpairWhileTheServerIsGoneRemovesItHereAndSaysSo() {
        StatusActivity activity = status();
        // Waits for the first load, so the screen holds the server's data before the server is
        // closed.
        Screens.waitFor(activity, "Paired devices");
        String label = new TokenStore(activity).getEntry(standIn.id()).getLabel();
        standIn.server().close();
        Screens.click(activity, activity.getString(R.string.unpair));
        AlertDialog confirm = Dialogs.confirm();
        // Stops at whichever happens first: a new dialog appears or the activity finishes, up to
        // 20 s.
        Screens.settle(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm || activity.isFinishing());
        // With the server gone, the activity stays open to show the unpaired_offline message with
        // the server's label, and the entry is still removed from the store.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.unpaired_offline, label), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new TokenStore(activity).getIds().contains(standIn.id()));
    }
}
