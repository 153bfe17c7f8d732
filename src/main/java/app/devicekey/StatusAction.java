/*
 * Runs the unpair flow for one server on the status screen. A non-zero kind shows a confirmation
 * dialog whose confirm action is a kind 0 instance of this class. Kind 0 then runs StatusTask kind
 * 1, the unpair work, in the background, with UiActionHandler 5 holding the activity and server.
 */
package app.devicekey;

import app.async.UiActionHandler;

import com.telsavex.bucketcode.R;
import com.telsavex.phone.StatusActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class StatusAction implements Function0 {
    public final int kind;
    public final StatusActivity activity;
    public final Server server;

    public StatusAction(StatusActivity statusActivity, Server server, int kind) {
        this.kind = kind;
        this.activity = statusActivity;
        this.server = server;
    }

    @Override
    public final Object invoke() {
        int which = this.kind;
        Unit unit = Unit.INSTANCE;
        Server server = this.server;
        StatusActivity statusActivity = this.activity;
        switch (which) {
            case 0: {
                // StatusTask kind 1 returns a Boolean telling whether the server side confirmed
                // the unpair.
                statusActivity.runInBackground(new StatusTask(statusActivity, 1), new UiActionHandler(5, statusActivity, server));
                return unit;
            }
            default: {
                // The title names the server through getLabel, which prefers the verified list's
                // nas over the stored one.
                String title = statusActivity.getString(R.string.unpair_ask, server.getLabel());
                Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                String detail = statusActivity.getString(R.string.unpair_ask_detail);
                String confirmLabel = statusActivity.getString(R.string.unpair);
                Intrinsics.checkNotNullExpressionValue(confirmLabel, "getString(...)");
                statusActivity.showConfirmDialog(title, detail, confirmLabel, new StatusAction(statusActivity, server, 0));
                return unit;
            }
        }
    }
}
