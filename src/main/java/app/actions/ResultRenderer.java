/*
 * Result callback for BucketScreen.load. Given the Outcome of one load, it clears the screen's
 * content and either lets the screen render the value or reports the failure and shows an error
 * block with a retry button. It acts only when its captured request id still equals the screen's
 * loadCount. A reply from an earlier load therefore leaves the view as the newer load set it.
 */
package app.actions;

import android.view.ViewGroup;

import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;

import app.devicekey.ButtonStyle;
import app.devicekey.RelayManager;
import app.devicekey.ViewFactory;
import app.messaging.Outcome;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResultRenderer implements Function1 {
    public final int requestId;
    public final BucketScreen screen;
    public final String serverId;

    public ResultRenderer(int requestId, BucketScreen screen, String serverId) {
        this.requestId = requestId;
        this.screen = screen;
        this.serverId = serverId;
    }

    @Override
    public final Object invoke(Object result) {
        BucketScreen screen = this.screen;
        int currentCount = screen.loadCount;
        ViewGroup container = screen.content;
        MainActivity mainActivity = screen.activity;
        // Results of an outdated load are ignored.
        if (this.requestId == currentCount) {
            container.removeAllViews();
            // result is expected to be an Outcome. A null error counts as success whatever the
            // value, and render gets the value as it is.
            Outcome outcome = (Outcome) result;
            if (outcome.error == null) {
                screen.render(outcome.value);
            }
            Throwable error = outcome.error;
            // Only one of the two branches runs, because the first needs a null error and this one
            // a non-null error.
            if (error != null) {
                // The failure is reported with the server id this load used. The retry button then
                // reloads with the screen's current server id, which equals it here.
                RelayManager.INSTANCE.handleFailure(this.serverId, error);
                ViewFactory ui = mainActivity.getUi();
                String errorText = screen.errorText(error);
                ViewFactory buttonUi = mainActivity.getUi();
                String retryLabel = mainActivity.getString(R.string.retry);
                Intrinsics.checkNotNullExpressionValue(retryLabel, "getString(...)");
                Integer icon = Integer.valueOf(R.drawable.ic_retry);
                ScreenAction retryAction = new ScreenAction(screen, 1);
                container.addView(ui.createInfoBlock(null, errorText, buttonUi.createButton(retryLabel, icon, ButtonStyle.SECONDARY, retryAction)));
            }
        }
        return Unit.INSTANCE;
    }
}
