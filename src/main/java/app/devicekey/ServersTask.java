/*
 * Performs one servers-screen action chosen by kind: kind 0 starts a refresh, kinds 1 and 2 both
 * open the pairing screen, and any other kind refreshes every stored server. Kind 0 schedules an
 * instance of kind 3 as its background work, so the per-server refresh loop runs through
 * runInBackground.
 */
package app.devicekey;

import android.content.Intent;

import app.async.StateTask;

import com.telsavex.phone.PairActivity;
import com.telsavex.phone.ServersActivity;

import kotlin.jvm.functions.Function0;

import app.messaging.TokenStore;

import app.servers.ServersList;

import app.util.AppUtils;

import kotlin.Unit;

import java.util.ArrayList;

public final class ServersTask implements Function0 {
    public final int kind;
    public final ServersList serversList;

    public ServersTask(ServersList serversList, int kind) {
        this.kind = kind;
        this.serversList = serversList;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ServersList serversList = this.serversList;
                // The loading flag keeps a second refresh from starting while one runs; StateTask 10
                // clears it when the background refresh ends.
                if (!serversList.loading) {
                    serversList.loading = true;
                    serversList.activity.runInBackground(new ServersTask(serversList, 3), new StateTask(10, serversList));
                    // reload is called right after the background work is scheduled; when the
                    // loading flag is already set, neither call happens.
                    serversList.reload();
                    break;
                }
                break;
            case 1:
                ServersActivity serversActivity = this.serversList.activity;
                serversActivity.startActivity(new Intent(serversActivity, PairActivity.class));
                break;
            case 2:
                ServersActivity activity = this.serversList.activity;
                activity.startActivity(new Intent(activity, PairActivity.class));
                break;
            default:
                ServersActivity refreshActivity = this.serversList.activity;
                // Reads every stored Server from TokenStore and refreshes them by id in list
                // order; an empty store refreshes nothing.
                ArrayList servers = new TokenStore(refreshActivity, 1).getAllEntries();
                int size = servers.size();
                for (int i = 0; i < size; i++) {
                    AppUtils.refreshDevice(refreshActivity, ((Server) servers.get(i)).id);
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
