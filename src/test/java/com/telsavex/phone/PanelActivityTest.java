/*
 * Opens PanelActivity for a paired server, with an optional path extra, and reads the WebView's
 * last loaded URL from its shadow. Each test starts its own StandInServer on a temporary data
 * folder. The first test checks the session cookie, then checks both the start page and a given
 * page. The second test closes the server before opening the panel, to reach the error screen.
 */
package com.telsavex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.telsavex.bucketcode.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import testing.Pairing;
import testing.Screens;

/** Issue 12: a paired server's web panel, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static PanelActivity panel(String id, String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanelActivity.class).putExtra("server", id);
        // With a null path no extra is set, and the panel loads the server's start address.
        if (path != null) {
            intent.putExtra("path", path);
        }
        return Robolectric.buildActivity(PanelActivity.class, intent).setup().get();
    }

    static String loaded(PanelActivity activity) {
        // Waits up to 10 s for a load. If nothing loads, it returns null, which then fails the
        // caller's equality check.
        Screens.settle(10000, () -> shadowOf(activity.web).getLastLoadedUrl() != null);
        return shadowOf(activity.web).getLastLoadedUrl();
    }

    @Test
    public void thePanelSetsTheSessionCookieAndLoadsTheStartPageOrTheGivenPath() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (StandInServer server = StandInServer.start(folder.newFolder("data"))) {
            String id = Pairing.pair(server);
            // The stand-in's session starts at "/".
            assertEquals(server.address(), loaded(panel(id, null)));
            String cookie = CookieManager.getInstance().getCookie(server.address());
            assertTrue(cookie, cookie != null && cookie.contains("bcsession="));
            // The given path "/files/notes.txt" loads as the address followed by
            // "files/notes.txt", so its leading slash is not doubled after the address.
            assertEquals(server.address() + "files/notes.txt", loaded(panel(id, "/files/notes.txt")));
        }
    }

    @Test
    public void anUnreachableServerShowsTheErrorAndRetry() throws Exception {
        StandInServer server = StandInServer.start(folder.newFolder("data"));
        String id = Pairing.pair(server);
        server.close();
        PanelActivity activity = panel(id, null);
        String texts = Screens.waitFor(activity, activity.getString(R.string.retry));
        assertTrue(texts, texts.contains(activity.getString(R.string.err_unreachable) + "\n" + activity.getString(R.string.retry)));
        // Besides the error and retry texts, nothing was loaded into the WebView.
        assertEquals(null, shadowOf(activity.web).getLastLoadedUrl());
    }
}
