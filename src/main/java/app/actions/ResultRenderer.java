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

/**
 * Applies a background load result to the screen. requestId is the loadCount captured when that
 * load began.
 */
public final class ResultRenderer implements Function1 {
    public final int requestId;
    public final BucketScreen screen;
    public final String query;

    public ResultRenderer(int i, BucketScreen bucketScreen, String str) {
        this.requestId = i;
        this.screen = bucketScreen;
        this.query = str;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        BucketScreen bucketScreen = this.screen;
        int i = bucketScreen.loadCount;
        ViewGroup viewGroup = bucketScreen.content;
        MainActivity mainActivity = bucketScreen.activity;
        // Results of an outdated load are ignored.
        if (this.requestId == i) {
            // This removes the progress bar that load added before the result arrived.
            viewGroup.removeAllViews();
            Outcome obj2 = (Outcome) obj;
            if (obj2.error == null) {
                bucketScreen.render(obj2.value);
            }
            Throwable exceptionOrNull = obj2.error;
            if (exceptionOrNull != null) {
                // The failure is reported with the query this load used. The retry button then
                // reloads with the screen's current query, which equals it here.
                RelayManager.INSTANCE.handleFailure(this.query, exceptionOrNull);
                ViewFactory ui = mainActivity.getUi();
                String errorText = bucketScreen.errorText(exceptionOrNull);
                ViewFactory ui2 = mainActivity.getUi();
                String string = mainActivity.getString(R.string.retry);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                Integer valueOf = Integer.valueOf(R.drawable.ic_retry);
                ScreenAction screenAction = new ScreenAction(bucketScreen, 1);
                viewGroup.addView(ui.createInfoBlock(null, errorText, ui2.createButton(string, valueOf, ButtonStyle.SECONDARY, screenAction)));
            }
        }
        return Unit.INSTANCE;
    }
}
