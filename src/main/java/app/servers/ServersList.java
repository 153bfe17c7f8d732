package app.servers;

import android.view.View;
import android.widget.LinearLayout;

import com.telsavex.bucketcode.R;
import com.telsavex.phone.ServersActivity;

import java.util.ArrayList;

import app.actions.ActionRunnable;
import app.devicekey.ButtonStyle;
import app.devicekey.Server;
import app.devicekey.ServersTask;
import app.devicekey.ViewFactory;
import app.messaging.TokenStore;
import app.util.AppUtils;

/**
 * The paired servers, one row each with its label and last state. The header's buttons (refresh,
 * add server) follow a title and a spacer, so ServersActivity can move them into its toolbar.
 */
public final class ServersList {
    public final ServersActivity activity;
    public final LinearLayout view;
    public final LinearLayout rows;
    /** True while a background refresh runs; StateTask 10 clears it. */
    public boolean loading;

    public ServersList(ServersActivity activity) {
        this.activity = activity;
        ViewFactory ui = activity.getUi();
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.addView(ui.createTextView(activity.getString(R.string.servers), 20f, R.color.ink, true));
        header.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1f));
        header.addView(ui.createIconButton(R.drawable.ic_retry, activity.getString(R.string.reload), new ServersTask(this, 0)));
        header.addView(ui.createIconButton(R.drawable.ic_plus, activity.getString(R.string.add_server), new ServersTask(this, 1)));
        this.rows = ui.createColumn(12);
        this.view = new LinearLayout(activity);
        this.view.setOrientation(LinearLayout.VERTICAL);
        this.view.addView(header);
        this.view.addView(ui.wrapInScrollView(this.rows), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Refreshes every server's status in the background (ServersTask 0) and shows the list now. */
    public final void refresh() {
        new ServersTask(this, 0).invoke();
    }

    /** Rebuilds the rows from the stored servers; a row opens the server's status screen. */
    public final void reload() {
        ViewFactory ui = this.activity.getUi();
        this.rows.removeAllViews();
        ArrayList<Server> servers = new TokenStore(this.activity, 1).getAllEntries();
        if (servers.isEmpty()) {
            this.rows.addView(ui.createInfoBlock(null, this.activity.getString(R.string.empty_title),
                    ui.createButton(this.activity.getString(R.string.add_server), R.drawable.ic_plus, ButtonStyle.PRIMARY, new ServersTask(this, 2))));
        }
        for (Server server : servers) {
            String state = server.lastState;
            int tint = "ok".equals(state) ? R.color.ok : "warn".equals(state) ? R.color.warn
                    : "error".equals(state) || "unpaired".equals(state) || "unreachable".equals(state) ? R.color.danger : R.color.ink_muted;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = ui.toPx(6);
            this.rows.addView(ui.createListItem(server.getLabel(), AppUtils.describeState(this.activity, server), R.drawable.ic_server, tint,
                    ui.createIcon(R.drawable.ic_chevron, R.color.ink_muted, 20f), new ActionRunnable(20, this, server)), params);
        }
    }
}
