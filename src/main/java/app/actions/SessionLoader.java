/*
 * Turns a result the new-terminal screen receives into views or navigation. Kind 0 gets a plain
 * list of Env and appends rows to the screen's container. Any other kind gets an Outcome and
 * either reports the failure to RelayManager and the user, or starts the terminal with the server,
 * session id and tool display name as extras.
 */
package app.actions;

import android.content.Intent;

import com.telsavex.bucketcode.NewSessionActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.bucketcode.TerminalActivity;

import java.util.List;

import app.collections.HttpUtils;
import app.devicekey.RelayManager;
import app.messaging.Outcome;
import app.relay.Env;
import app.relay.TermSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 0 lists the environments to start a shell in (a row opens the folder choice through
 * ActionRunnable kind 11); any other kind takes the start result: the terminal opens in place of
 * this screen, or term_start_failed shows the error.
 */
public final class SessionLoader implements Function1 {
    public final NewSessionActivity activity;
    public final int kind;

    public SessionLoader(NewSessionActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object input) {
        NewSessionActivity activity = this.activity;
        switch (kind) {
            case 0: {
                List envs = (List) input;
                // An empty list adds one info block and no heading, so the screen never shows the
                // heading over no rows.
                if (envs.isEmpty()) {
                    activity.getContainer().addView(activity.getUi().createInfoBlock(null, activity.getString(R.string.term_no_env), null));
                    return Unit.INSTANCE;
                }
                activity.getContainer().addView(activity.getUi().createTextView(activity.getString(R.string.term_env), 13.0f, R.color.ink_muted, true), activity.spacer(6));
                for (Object item : envs) {
                    Env env = (Env) item;
                    // Joins only the non-empty parts: from "x" and arch "y" give "x · y", an empty
                    // from gives just the arch, an empty arch just the from, and both empty give
                    // an empty detail.
                    String detail = env.from.length() == 0 ? env.arch : env.arch.length() == 0 ? env.from : env.from + " \u00b7 " + env.arch;
                    activity.getContainer().addView(activity.getUi().createListItem(env.name, detail, Integer.valueOf(R.drawable.ic_server), R.color.accent, null, new ActionRunnable(11, activity, env)), activity.spacer(8));
                }
                return Unit.INSTANCE;
            }
            default: {
                Outcome outcome = (Outcome) input;
                if (outcome.error != null) {
                    RelayManager.INSTANCE.handleFailure(activity.getServer(), outcome.error);
                    activity.showTitledMessage(activity.getString(R.string.term_start_failed), activity.errorMessage(outcome.error));
                    return Unit.INSTANCE;
                }
                TermSession session = (TermSession) outcome.value;
                // A successful start with no session value leaves this screen open and does
                // nothing.
                if (session != null) {
                    activity.startActivity(new Intent(activity, TerminalActivity.class).putExtra("server", activity.getServer())
                            .putExtra("id", session.id).putExtra("name", HttpUtils.displayName(activity, session.tool)));
                    // Finishing removes this screen, so going back from the terminal skips it.
                    activity.finish();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
