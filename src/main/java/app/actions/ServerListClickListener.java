package app.actions;

import android.app.AlertDialog;
import android.view.View;

import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;

import java.util.ArrayList;
import java.util.List;

import app.devicekey.Server;

/**
 * The main screen's title when more than one server is paired: a dialog of the servers' labels;
 * choosing one makes it the preferred server (ChoiceClickListener kind 1).
 */
public final class ServerListClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final List entries;

    public ServerListClickListener(MainActivity activity, List entries) {
        this.activity = activity;
        this.entries = entries;
    }

    @Override
    public final void onClick(View view) {
        ArrayList labels = new ArrayList();
        for (Object entry : entries) {
            labels.add(((Server) entry).getLabel());
        }
        new AlertDialog.Builder(activity, R.style.Theme_Phone_Dialog).setTitle(R.string.servers)
                .setItems((CharSequence[]) labels.toArray(new String[0]), new ChoiceClickListener(activity, new ArrayList(entries), 1)).show();
    }
}
