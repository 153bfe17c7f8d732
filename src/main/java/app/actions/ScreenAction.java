package app.actions;

import android.content.Context;
import android.content.Intent;

import com.telsavex.phone.PairActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Mode 0 opens the pairing screen. Any other mode reloads the host with its current server id, which
 * the retry button relies on.
 */
public final class ScreenAction implements Function0 {
    public final int mode;
    public final BucketScreen host;

    public ScreenAction(BucketScreen host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Context context = this.host.activity;
                context.startActivity(new Intent(context, PairActivity.class));
                break;
            default:
                BucketScreen screen = this.host;
                screen.load(screen.serverId);
                break;
        }
        return Unit.INSTANCE;
    }
}
