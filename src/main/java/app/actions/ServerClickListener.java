package app.actions;

import android.content.Intent;

import com.telsavex.bucketcode.MainActivity;
import com.telsavex.phone.ServersActivity;

import app.pairing.PairingUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Kind 0 runs in the background on every resume of the main screen and syncs all paired servers;
 * any other kind opens the servers screen (the toolbar's servers button).
 */
public final class ServerClickListener implements Function0<Unit> {
    public final MainActivity activity;
    public final int kind;

    public ServerClickListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0:
                PairingUtils.syncAllServers(activity);
                break;
            default:
                activity.startActivity(new Intent(activity, ServersActivity.class));
                break;
        }
        return Unit.INSTANCE;
    }
}
