package app.actions;

import android.content.Context;
import android.content.Intent;

import com.telsavex.phone.PairActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Mode 0 opens the pairing screen. Any other mode reloads the host with its current query, which
 * the retry button relies on.
 */
public final class ScreenAction implements Function0 {
    public final int mode;
    public final BucketScreen host;

    public ScreenAction(BucketScreen bucketScreen, int i) {
        this.mode = i;
        this.host = bucketScreen;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Context context = this.host.activity;
                context.startActivity(new Intent(context, (Class<?>) PairActivity.class));
                break;
            default:
                BucketScreen bucketScreen = this.host;
                bucketScreen.load(bucketScreen.query);
                break;
        }
        return Unit.INSTANCE;
    }
}
