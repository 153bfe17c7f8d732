package app.actions;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.telsavex.bucketcode.R;

import app.async.StateTask;
import app.devicekey.ButtonStyle;
import app.devicekey.RelayManager;
import app.devicekey.ViewFactory;
import app.messaging.Outcome;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Base of the code-server screens (callers also named it ContentActivity and BucketActivity): the
 * "server" extra, a toolbar with back and refresh (FinishOrRefreshAction), and a scrolling content
 * column that loadContent fills, mostly through load or request.
 */
public abstract class BaseActivity extends app.devicekey.BaseActivity {
    public LinearLayout container;

    public abstract String buildTitle();

    public abstract void loadContent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewFactory ui = getUi();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(ui.createToolbar(buildTitle(), new FinishOrRefreshAction(this, 0),
                ui.createIconButton(R.drawable.ic_retry, getString(R.string.reload), new FinishOrRefreshAction(this, 1))));
        container = ui.createColumn(12);
        root.addView(ui.wrapInScrollView(container), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        show(root);
        loadContent();
    }

    /** The server id from the "server" extra; "" when it is missing. */
    public final String getServer() {
        String server = getIntent().getStringExtra("server");
        return server != null ? server : "";
    }

    public final LinearLayout getContainer() {
        return container;
    }

    /** Full width and wrap-content height, with a bottom margin of toPx(dp). */
    public final LinearLayout.LayoutParams spacer(int dp) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getUi().toPx(dp);
        return layoutParams;
    }

    /** request with the activity's own error text. */
    public static void load(BaseActivity activity, Function1 fetch, Function1 render) {
        activity.request(fetch, new StateTask(2, activity), render);
    }

    /**
     * Shows a progress bar and runs fetch with the server's ApiClient in the background
     * (ActionRunnable kind 10). The value goes to render; a failure shows errorText's text and a
     * retry button.
     */
    public final void request(Function1 fetch, Function1 errorText, Function1 render) {
        container.removeAllViews();
        container.addView(getUi().createProgressBar(), new LinearLayout.LayoutParams(getUi().toPx(28f), getUi().toPx(28f)));
        runInBackground(new ActionRunnable(10, fetch, this), new Function1() {
            @Override
            public Object invoke(Object result) {
                Outcome outcome = (Outcome) result;
                container.removeAllViews();
                if (outcome.error == null) {
                    return render.invoke(outcome.value);
                }
                RelayManager.INSTANCE.handleFailure(getServer(), outcome.error);
                container.addView(getUi().createInfoBlock(null, (CharSequence) errorText.invoke(outcome.error),
                        getUi().createButton(getString(R.string.retry), R.drawable.ic_retry, ButtonStyle.SECONDARY,
                                new FinishOrRefreshAction(BaseActivity.this, 1))));
                return Unit.INSTANCE;
            }
        });
    }
}
