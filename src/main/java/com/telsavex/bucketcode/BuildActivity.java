/*
 * Shows a build screen for the app named in the intent, with a start button always and, when a job
 * id was passed, a status label and a horizontally scrolling monospace log. loadContent then
 * starts background work for that job, handing ActionTask the two views.
 */
package com.telsavex.bucketcode;

import app.async.ActionTask;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import app.actions.ActionRunnable;
import app.actions.BaseActivity;
import app.actions.BuildJob;

import app.devicekey.ButtonStyle;

public final class BuildActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;
    public String job = "";

    @Override
    public final void onCreate(Bundle bundle) {
        String job = getIntent().getStringExtra("job");
        // The job is stored before super.onCreate, so it is already set for anything the base
        // class runs during its own onCreate.
        this.job = job != null ? job : "";
        super.onCreate(bundle);
    }

    @Override
    public final String buildTitle() {
        String app = getIntent().getStringExtra("app");
        return app != null ? app : "";
    }

    @Override
    public final void loadContent() {
        String job = this.job;
        // Clearing the container first means a repeated call rebuilds the screen instead of
        // stacking views.
        getContainer().removeAllViews();

        String buildStart = getString(R.string.build_start);
        getContainer().addView(getUi().createButton(buildStart, R.drawable.ic_package, ButtonStyle.PRIMARY, new BuildJob(this, 0)), spacer(12));

        // With an empty job id, only the start button and footer are shown and no background work
        // starts.
        if (job.length() == 0) {
            String buildFooter = getString(R.string.build_footer);
            getContainer().addView(
                    getUi().createTextView(buildFooter, 13.0f, R.color.ink_muted, true),
                    spacer(8)
            );
            return;
        }

        TextView statusText = getUi().createTextView("", 15.0f, R.color.ink, false);
        TextView logView = getUi().createTextView("", 11.0f, R.color.ink, true);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextIsSelectable(false);

        String buildStateLabel = getString(R.string.build_state);
        getContainer().addView(getUi().createTextView(buildStateLabel, 13.0f, R.color.ink_muted, true), spacer(4));
        getContainer().addView(statusText, spacer(12));

        String buildLogLabel = getString(R.string.build_log);
        getContainer().addView(getUi().createTextView(buildLogLabel, 13.0f, R.color.ink_muted, true), spacer(4));

        HorizontalScrollView logScroll = new HorizontalScrollView(this);
        // Long log lines stay unwrapped so the surrounding HorizontalScrollView can pan them.
        logView.setHorizontallyScrolling(true);
        logScroll.addView(logView);
        getContainer().addView(logScroll, spacer(8));

        String buildFooter = getString(R.string.build_footer);
        getContainer().addView(
                getUi().createTextView(buildFooter, 13.0f, R.color.ink_muted, true),
                spacer(8)
        );

        // Both objects get the job id, and the task also gets the initially empty status and log
        // views added above.
        runInBackground(new ActionRunnable(5, this, job), new ActionTask(job, this, statusText, logView));
    }
}
