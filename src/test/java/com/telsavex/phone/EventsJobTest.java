/*
 * Tests EventsJob with a server already paired by the StandIn rule. The server queues events, and
 * runJob starts the job as the scheduler would, with id 1656. runJob then collects every
 * notification held by the shadow NotificationManager. The single test queues two events with
 * different levels, checks their titles, texts, channels and action intent, then clears everything
 * and runs the job again to show nothing is posted twice. find picks a notification by its title.
 */
package com.telsavex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import testing.Screens;
import testing.StandIn;

/** Issue 13: the events job turns the server's queued events into notifications, each once. */
@RunWith(RobolectricTestRunner.class)
public class EventsJobTest {
    @Rule
    public final StandIn standIn = StandIn.paired();

    /** Runs job 1656 as JobScheduler would and returns all notifications posted so far. */
    List<Notification> runJob() {
        EventsJob job = Robolectric.setupService(EventsJob.class);
        // Only the job id 1656 and the tag matter here. The other fields are null, zero or false.
        JobParameters params = new JobParameters(null, "events", 1656, null, null, null, 0, false, false, false, null, null, null);
        // A true result means the work continues off the calling thread, so the test then waits up
        // to 15 s for the shadow to report the job finished.
        assertTrue(job.onStartJob(params));
        assertTrue(Screens.settle(15000, () -> shadowOf(job).getIsJobFinished()));
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void queuedEventsBecomeNotificationsOnceAndTheirActionOpensThePanel() {
        standIn.server().addEvent("e1", "Backup done", "12 files saved", 0,
                Collections.singletonList(new String[]{"Show log", "/logs/backup"}), null);
        // The fourth argument selects the channel: 0 goes to "news" and 2 goes to "errors", as the
        // assertions below check.
        standIn.server().addEvent("e2", "Disk full", "Volume 1 is full", 2);
        List<Notification> posted = runJob();
        assertEquals(2, posted.size());
        Notification done = find(posted, "Backup done");
        Notification full = find(posted, "Disk full");
        assertEquals("12 files saved", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Volume 1 is full", full.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("news", done.getChannelId());
        assertEquals("errors", full.getChannelId());

        // Cleared first, so anything posted again would show.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        // Zero notifications after clearing shows the second run did not repost e1 or e2.
        assertEquals(0, runJob().size());

        // getSavedIntent returns the intent wrapped inside the action's PendingIntent, so its
        // target and extras can be checked.
        Intent open = shadowOf(done.actions[0].actionIntent).getSavedIntent();
        assertEquals("Show log", done.actions[0].title.toString());
        assertEquals(PanelActivity.class.getName(), open.getComponent().getClassName());
        // The app keeps links without their leading slash; the panel opens them under its address.
        assertEquals("logs/backup", open.getStringExtra("path"));
        assertEquals(standIn.id(), open.getStringExtra("server"));
    }

    static Notification find(List<Notification> posted, String title) {
        for (Notification n : posted) {
            // String.valueOf turns a missing title into the text "null" instead of throwing, so
            // such notifications are simply skipped.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }
}
