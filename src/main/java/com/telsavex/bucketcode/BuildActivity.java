package com.telsavex.bucketcode;

import app.async.ActionTask;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import app.actions.ActionRunnable;
import app.actions.BaseActivity;
import app.actions.BuildJob;

import ui.ButtonStyle;
import app.devicekey.ViewFactory;

public final class BuildActivity extends BaseActivity {

    public static final int DEFAULT_MODE = 0;
    public String job = "";

    @Override
    public final void onCreate(Bundle bundle) {
        // Assigned before super.onCreate, so the job is already set for anything that call
        // triggers.
        String job = getIntent().getStringExtra("job");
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
        String str = this.job;
        // Cleared first so that calling this again rebuilds the screen instead of stacking
        // duplicate views.
        container().removeAllViews();

        String buildStart = getString(R.string.build_start);
        container().addView(views().createButton(buildStart, R.drawable.ic_package, ButtonStyle.PRIMARY, new BuildJob(this, 0)), marginParams(12));

        // With no job, only the start button and footer are shown and no task runs.
        if (str.length() == 0) {
            String buildFooter = getString(R.string.build_footer);
            container().addView(
                    ViewFactory.createLabel(views(), buildFooter, 13.0f, R.color.ink_muted, 8),
                    marginParams(8)
            );
            return;
        }

        TextView statusText = ViewFactory.createLabel(views(), "", 15.0f, 0, 4);
        TextView logView = ViewFactory.createLabel(views(), "", 11.0f, 0, 12);
        logView.setTypeface(Typeface.MONOSPACE);
        logView.setTextIsSelectable(false);

        String buildStateLabel = getString(R.string.build_state);
        container().addView(views().createTextView(buildStateLabel, 13.0f, R.color.ink_muted, true), marginParams(4));
        container().addView(statusText, marginParams(12));

        String buildLogLabel = getString(R.string.build_log);
        container().addView(views().createTextView(buildLogLabel, 13.0f, R.color.ink_muted, true), marginParams(4));

        HorizontalScrollView logScroll = new HorizontalScrollView(this);
        // Log lines do not wrap; the HorizontalScrollView lets long lines scroll sideways.
        logView.setHorizontallyScrolling(true);
        logScroll.addView(logView);
        container().addView(logScroll, marginParams(8));

        String buildFooterDone = getString(R.string.build_footer);
        container().addView(
                ViewFactory.createLabel(views(), buildFooterDone, 13.0f, R.color.ink_muted, 8),
                marginParams(8)
        );

        // The task is handed statusText and logView, the only references to these two views after
        // this method returns.
        runTask(new ActionRunnable(5, this, str), new ActionTask(str, this, statusText, logView));
    }
}
