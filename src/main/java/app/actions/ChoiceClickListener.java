/*
 * Handles a click in a list dialog; choices holds whatever the dialog was built from. For kind 0
 * it is a GitView: the picked branch's name becomes the GitActivity's ref, and then the content is
 * reloaded. Otherwise it is an ArrayList<Server>: the picked id is stored under "server" in the
 * "bc" preferences, MainActivity's title is rebuilt, and the selected section loads that server.
 */
package app.actions;

import android.content.Context;
import android.content.DialogInterface;

import app.devicekey.BaseActivity;
import app.devicekey.Server;
import app.relay.GitBranch;
import app.relay.GitView;
import com.telsavex.bucketcode.GitActivity;
import com.telsavex.bucketcode.MainActivity;
import java.util.ArrayList;

// kind 0: a branch was picked; other kinds: a server was picked
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final BaseActivity activity;
    public final Object choices;

    public ChoiceClickListener(BaseActivity activity, Object choices, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Object choices = this.choices;
        BaseActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                // which is the item index. It only matches the right branch because the dialog
                // items were built from this same branches list, in the same order.
                GitBranch branch = (GitBranch) ((GitView) choices).branches.get(which);
                ((GitActivity) activity).ref = branch.name;
                ((GitActivity) activity).loadContent();
                return;
            default:
                ArrayList<Server> servers = (ArrayList) choices;
                ((MainActivity) activity).getSharedPreferences("bc", Context.MODE_PRIVATE).edit().putString("server", servers.get(which).id).apply();
                ((MainActivity) activity).rebuildTitle();
                ((BucketScreen) ((MainActivity) activity).sections.get(((MainActivity) activity).tabs.selectedIndex)).load(servers.get(which).id);
                return;
        }
    }
}
