/*
 * Exercises PairActivity against a new StandInServer. start() points the push relay property and
 * the default HTTPS socket factory at that server, builds the activity, grants the notification
 * permission, and opens a TokenStore for the checks. scan delivers a QR result through
 * onActivityResult, and type fills and submits the manual form. A successful pairing must store
 * one entry, register one pairing on the server, and schedule job 1656. A wrong code, or a code
 * for another product, must leave both the store and the server empty.
 */
package com.telsavex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.telsavex.bucketcode.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HttpsURLConnection;

import app.messaging.TokenStore;
import standin.StandInServer;
import testing.Screens;
import testing.StandIn;

/** Issue 10: pairing by QR code and by typed address and code, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();
    StandInServer server;
    PairActivity activity;
    TokenStore store;

    @Before
    public void start() throws Exception {
        server = standIn.start();
        // The push relay is the stand-in; its plain HTTPS connection trusts the stand-in's certificate.
        System.setProperty("bucketcode.pushRelay", server.relayUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        activity = Robolectric.buildActivity(PairActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        store = new TokenStore(activity);
    }

    void scan(String contents) {
        // Uses the same request code and SCAN_RESULT extra that the scanner returns, so the
        // activity handles this as a real scan.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    void type(String address, String code) {
        Screens.click(activity, activity.getString(R.string.pair_type));
        activity.addressInput.setText(address);
        activity.codeInput.setText(code);
        Screens.click(activity, activity.getString(R.string.pair_button));
    }

    @Test
    public void theScannedCodePairsSchedulesTheEventsJobAndAsksThePushRelay() {
        scan(server.qrPayload());
        // Registration with the push relay and the activity finishing are awaited together, for up
        // to 15 s, before the stored results are checked.
        assertTrue(Screens.settle(15000, () -> server.pushRegistered() && activity.isFinishing()));
        assertEquals(1, store.getAllEntries().size());
        assertEquals(1, server.pairedCount());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 1656 is the events job's id, the same id that EventsJobTest runs.
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(1656));
    }

    @Test
    public void theTypedAddressAndCodePair() {
        type(server.address(), server.code());
        assertTrue(Screens.texts(activity), Screens.settle(15000, () -> store.getIds().size() == 1));
        assertEquals(1, server.pairedCount());
    }

    @Test
    public void aWrongCodeOrAnotherProductsCodeStoresNothing() {
        // Picks a well-formed code that is certain to differ from the server's. If the server's
        // code happens to be ABCDEFGHJK, the last letter is changed instead.
        type(server.address(), server.code().equals("ABCDEFGHJK") ? "ABCDEFGHJM" : "ABCDEFGHJK");
        String texts = Screens.waitFor(activity, activity.getString(R.string.err_code));
        assertTrue(texts, texts.contains(activity.getString(R.string.err_code)));
        // Replaces the product marker in the real payload, so the code is valid in form but
        // belongs to another product.
        scan(server.qrPayload().replace("p=BUCKETCODE", "p=WEBPORTICO"));
        texts = Screens.texts(activity);
        assertTrue(texts, texts.contains(activity.getString(R.string.err_other_app_bucketcode)));
        // Checked after both failures, so neither the wrong code nor the other product's code
        // stored or paired anything.
        assertEquals(0, store.getIds().size());
        assertEquals(0, server.pairedCount());
    }
}
