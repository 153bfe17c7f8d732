/*
 * Shows the state of one saved server, read from the "servers" preferences under "s." plus the
 * "server" extra, and finishes when that entry is missing or unreadable. renderContent rebuilds
 * the whole body each time from the stored server and the status and error fields. onResume starts
 * a refresh through requestRefresh, whose refreshing flag keeps a second refresh from starting
 * while one is marked as running, and also starts one more background task. The body lists sorted
 * status items, any server actions, and buttons to open the panel or unpair.
 */
package com.telsavex.phone;

import app.async.StateTask;
import app.callbacks.ConsumerHandler;
import app.collections.AppSupport;
import app.devicekey.BaseActivity;
import app.devicekey.ButtonStyle;
import app.devicekey.Server;
import app.devicekey.StatusSendTask;
import app.devicekey.StatusTask;
import app.devicekey.ViewFactory;
import app.relay.RankComparator;
import app.relay.StatusAction;
import app.relay.StatusDoc;
import app.relay.StatusItem;
import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsavex.bucketcode.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Status screen for one saved server.
 */
public final class StatusActivity extends BaseActivity {
    // Read by the status helper classes when they start; it holds nothing.
    public static int defaultFlag;

    public String id;
    public LinearLayout body;
    /**
     * Null until a status arrives; with error also null, renderContent shows a progress bar.
     */
    public StatusDoc status;
    public String error;
    /**
     * Set here and not cleared in this class; while true, requestRefresh does nothing.
     */
    public boolean refreshing;

    public void requestRefresh() {
        if (refreshing) return;
        refreshing = true;
        // The work runs in the background, and its result goes to the StateTask bound to this
        // activity.
        runInBackground(new StatusTask(this, 4), new StateTask(12, this));
    }

    /**
     * The first renderContent runs with status and error both null, so the screen opens with a
     * progress bar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverId = getIntent().getStringExtra("server");
        if (serverId == null) { finish(); return; }
        id = serverId;
        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("servers", Context.MODE_PRIVATE);
        String raw = prefs.getString("s." + id, null);
        Server server = null;
        if (raw != null) {
            try {
                server = AppSupport.parseServer(raw);
            } catch (Exception ignored) {
            }
        }
        if (server == null) { finish(); return; }

        body = getUi().createColumn(12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        View toolbar = getUi().createToolbar(server.getLabel(), new StatusTask(this, 0),
                getUi().createIconButton(R.drawable.ic_retry, getString(R.string.check_again),
                        new StatusTask(this, 2)));
        root.addView(toolbar);
        root.addView(getUi().wrapInScrollView(body), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        show(root);
        renderContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so a refresh starts on first open as well as on each
        // return.
        requestRefresh();
        runInBackground(new StatusTask(this, 3), new ConsumerHandler(8));
    }

    /**
     * Rereads the server on every call, so a changed entry shows up and a removed one closes the
     * screen.
     */
    public void renderContent() {
        SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("servers", Context.MODE_PRIVATE);
        String raw = prefs.getString("s." + id, null);
        Server server = null;
        if (raw != null) {
            try {
                server = AppSupport.parseServer(raw);
            } catch (Exception ignored) {
            }
        }
        if (server == null) { finish(); return; }
        body.removeAllViews();

        // Two lines: product name, a middle dot and the user, then the state text.
        String subtitle = server.product.displayName + " \u00b7 " + server.user + "\n"
                + AppUtils.describeState(this, server);
        body.addView(getUi().createTextView(subtitle, 14.0F,
                        R.color.ink_muted, true),
                bottomSpacedParams(12));

        String err = error;
        if (err != null) {
            body.addView(getUi().createTextView(err, 15.0F, R.color.danger, true),
                    bottomSpacedParams(12));
        }

        StatusDoc status = this.status;
        // A spinner shows only while neither a status nor an error exists; an error alone replaces
        // it.
        if (status == null && error == null) {
            body.addView(getUi().createProgressBar(),
                    new LinearLayout.LayoutParams(getUi().toPx(28), getUi().toPx(28)));
        }

        if (status != null) {
            ArrayList<StatusAction> actions = status.actions;
            ArrayList<StatusItem> items = status.items;

            body.addView(getUi().createTextView(getString(R.string.status), 13,
                            R.color.ink_muted, true),
                    bottomSpacedParams(6));
            if (items.isEmpty()) {
                body.addView(getUi().createTextView(
                                getString(R.string.status_empty), 15.0F, R.color.ink_muted, true),
                        bottomSpacedParams(8));
            }
            // sortedWith returns a new list, so status.items keeps its order.
            List<StatusItem> sorted = CollectionsKt.sortedWith(items, new RankComparator(0));
            for (StatusItem item : sorted) {
                int ordinal = item.state.ordinal();
                // Ordinal 0 gives ok, 1 gives warn, and any other value gives danger, so ordinal 2
                // shows as danger.
                int color = ordinal != 0 ? ordinal != 1 ? R.color.danger : R.color.warn
                        : R.color.ok;
                Integer iconId = R.drawable.ic_server;
                body.addView(getUi().createListItem(item.title, item.detail, iconId,
                                color, null, null),
                        bottomSpacedParams(6));
            }
            // The heading, buttons and footer appear only when the status lists at least one
            // action.
            if (!actions.isEmpty()) {
                TextView heading = getUi().createTextView(getString(R.string.actions), 13,
                        R.color.ink_muted, true);
                heading.setPadding(0, getUi().toPx(12), 0, 0);
                body.addView(heading, bottomSpacedParams(6));
                for (StatusAction action : actions) {
                    body.addView(getUi().createButton(action.title, R.drawable.ic_chevron,
                                    ButtonStyle.SECONDARY,
                                    new StatusSendTask(this, action, 2)),
                            bottomSpacedParams(6));
                }
                body.addView(getUi().createTextView(
                                getString(R.string.actions_footer), 13.0F, R.color.ink_muted, true),
                        bottomSpacedParams(12));
            }
        }

        // The divider and both buttons appear on every render, whatever the status.
        body.addView(getUi().createDivider(8));
        body.addView(getUi().createButton(getString(R.string.open_panel), R.drawable.ic_panel,
                        ButtonStyle.PRIMARY, new StatusTask(this, 5)),
                bottomSpacedParams(8));
        // This StatusAction is the app.devicekey class, not the imported app.relay one.
        body.addView(getUi().createButton(getString(R.string.unpair), R.drawable.ic_unlink,
                        ButtonStyle.DANGER, new app.devicekey.StatusAction(this, server, 1)),
                bottomSpacedParams(8));
    }

    /**
     * Returns new full-width, wrap-height params on each call, with the margin converted from dp
     * to pixels, for example 12 dp through toPx.
     */
    public LinearLayout.LayoutParams bottomSpacedParams(int bottomDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = getUi().toPx(bottomDp);
        return params;
    }

}
