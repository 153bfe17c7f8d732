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

/**
 * Base for a screen. The root column holds an optional header and a scroll area filling the rest.
 * Subclasses supply fetch for background work and render for the UI.
 */
public abstract class BucketScreen {
    public final MainActivity activity;
    public final LinearLayout content;
    public String query;
    public int loadCount;
    public final LinearLayout root;

    public BucketScreen(MainActivity mainActivity) {
        this.activity = mainActivity;
        LinearLayout linearLayout = new LinearLayout(mainActivity);
        linearLayout.setOrientation(1);
        this.root = linearLayout;
        this.content = mainActivity.getUi().createColumn(12);
        // createHeader runs inside this constructor, so an override runs before the subclass's own
        // fields are initialised; CodePageAdapter, whose header depends on its kind, adds its own.
        View createHeader = createHeader();
        if (createHeader != null) {
            linearLayout.addView(createHeader);
        }
        // Height 0 with weight 1 lets the scroll area take all the height left under the header.
        linearLayout.addView(mainActivity.getUi().wrapInScrollView(this.content), new LinearLayout.LayoutParams(-1, 0, 1.0f));
    }

    public final void addNote(String str) {
        LinearLayout linearLayout = this.activity.getUi().createInfoBlock(null, str, null);
        this.content.addView(linearLayout);
    }

    public View createHeader() {
        return null;
    }

    /**
     * Full width and wrap-content height, with a bottom margin of toPx(i).
     */
    public final LinearLayout.LayoutParams spacer(int i) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.bottomMargin = this.activity.getUi().toPx(i);
        return layoutParams;
    }

    public final void load(String str) {
        this.query = str;
        // Every load bumps loadCount. ResultRenderer applies a result only while its captured
        // count still matches, so the newest load wins.
        int i = this.loadCount + 1;
        this.loadCount = i;
        ViewGroup viewGroup = this.content;
        viewGroup.removeAllViews();
        MainActivity mainActivity = this.activity;
        // A null query shows the empty state with an add-server button and starts no background
        // work.
        if (str == null) {
            ViewFactory ui = mainActivity.getUi();
            String string = mainActivity.getString(R.string.empty_title);
            String string2 = mainActivity.getString(R.string.empty_body_bucketcode);
            Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
            ViewFactory ui2 = mainActivity.getUi();
            String string3 = mainActivity.getString(R.string.add_server);
            Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
            Integer valueOf = Integer.valueOf(R.drawable.ic_plus);
            ScreenAction screenAction = new ScreenAction(this, 0);
            viewGroup.addView(ui.createInfoBlock(string, string2, ui2.createButton(string3, valueOf, ButtonStyle.PRIMARY, screenAction)));
            return;
        }
        ProgressBar createProgressBar = mainActivity.getUi().createProgressBar();
        viewGroup.addView(createProgressBar, new LinearLayout.LayoutParams(mainActivity.getUi().toPx(28.0f), mainActivity.getUi().toPx(28.0f)));
        // The renderer captures this load's count and query so it can reject stale results.
        mainActivity.runInBackground(new ActionRunnable(12, this, str), new ResultRenderer(i, this, str));
    }

    public String errorText(Throwable th) {
        return this.activity.errorMessage(th);
    }

    public abstract void render(Object obj);

    public abstract Object fetch(ApiClient apiClient) throws ApiException;
}
