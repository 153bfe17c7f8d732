/*
 * Base for screens that show one server's data in a vertical root with an optional header and a
 * scrolling content column. load clears the column and stores the server id. With no id it shows
 * an empty state with an add-server button; otherwise it shows a spinner and hands the work to the
 * activity's background runner, with a ResultRenderer as the callback. Each load bumps loadCount,
 * and the renderer compares against it so only the newest load draws. Subclasses supply fetch and
 * render, and may override createHeader and errorText.
 */
package app.actions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;

import app.devicekey.ButtonStyle;
import app.devicekey.ViewFactory;
import app.relay.ApiClient;
import app.relay.ApiException;
import kotlin.jvm.internal.Intrinsics;

public abstract class BucketScreen {
    public final MainActivity activity;
    public final LinearLayout content;
    /**
     * Server id of the latest load, where null means no server is chosen. Retry and reload actions
     * pass it back into load.
     */
    public String serverId;
    /**
     * Counts load calls. Each load takes the next value as its request id, and a result is drawn
     * only while that id is still current.
     */
    public int loadCount;
    public final LinearLayout root;

    public BucketScreen(MainActivity activity) {
        this.activity = activity;
        LinearLayout rootLayout = new LinearLayout(activity);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.root = rootLayout;
        // Column that load and render fill. The root keeps the header, if any, above it.
        this.content = activity.getUi().createColumn(12);
        // createHeader runs inside this constructor, so an override runs before the subclass's own
        // fields are initialised; CodePageAdapter, whose header depends on its kind, adds its own.
        View header = createHeader();
        if (header != null) {
            rootLayout.addView(header);
        }
        // Zero height with weight 1 lets the scroll view take whatever height the header leaves.
        rootLayout.addView(activity.getUi().wrapInScrollView(this.content), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    public final void addNote(String text) {
        LinearLayout note = this.activity.getUi().createInfoBlock(null, text, null);
        this.content.addView(note);
    }

    public View createHeader() {
        return null;
    }

    /**
     * Full width and wrap-content height, with a bottom margin of toPx(dp).
     */
    public final LinearLayout.LayoutParams spacer(int dp) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = this.activity.getUi().toPx(dp);
        return layoutParams;
    }

    public final void load(String serverId) {
        this.serverId = serverId;
        // For example, a third call sets loadCount to 3, so results tagged 1 or 2 that arrive
        // later are dropped.
        int requestId = this.loadCount + 1;
        this.loadCount = requestId;
        ViewGroup container = this.content;
        container.removeAllViews();
        MainActivity mainActivity = this.activity;
        // A null server id shows the empty state with an add-server button and starts no background
        // work.
        if (serverId == null) {
            ViewFactory ui = mainActivity.getUi();
            String title = mainActivity.getString(R.string.empty_title);
            String body = mainActivity.getString(R.string.empty_body_bucketcode);
            Intrinsics.checkNotNullExpressionValue(body, "getString(...)");
            ViewFactory buttonUi = mainActivity.getUi();
            String addServerLabel = mainActivity.getString(R.string.add_server);
            Intrinsics.checkNotNullExpressionValue(addServerLabel, "getString(...)");
            Integer icon = Integer.valueOf(R.drawable.ic_plus);
            ScreenAction addServerAction = new ScreenAction(this, 0);
            container.addView(ui.createInfoBlock(title, body, buttonUi.createButton(addServerLabel, icon, ButtonStyle.PRIMARY, addServerAction)));
            return;
        }
        // While the request runs, a 28 dp square spinner replaces the old content.
        ProgressBar progressBar = mainActivity.getUi().createProgressBar();
        container.addView(progressBar, new LinearLayout.LayoutParams(mainActivity.getUi().toPx(28.0f), mainActivity.getUi().toPx(28.0f)));
        // The renderer captures this load's count and server id so it can reject stale results.
        mainActivity.runInBackground(new ActionRunnable(12, this, serverId), new ResultRenderer(requestId, this, serverId));
    }

    /**
     * Subclasses may override this to word failures for their screen. By default the activity
     * builds the message.
     */
    public String errorText(Throwable error) {
        return this.activity.errorMessage(error);
    }

    /**
     * Gets the value of a successful load after the content has been cleared. It must add its own
     * views.
     */
    public abstract void render(Object data);

    /**
     * Subclass hook that returns the data for one load. TerminalScreen's version queries the
     * server and returns a ScreenData.
     */
    public abstract Object fetch(ApiClient apiClient) throws ApiException;
}
