package app.messaging;

import app.devicekey.BaseActivity;
import kotlin.jvm.functions.Function1;

/**
 * Posted to the main thread where a background job ends. mode 2 hands the job's Outcome to the
 * callback, unless the activity has been destroyed meanwhile (BaseActivity.running).
 */
public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object callback;
    public final Object result;

    public CallbackRunnable(Object owner, Object callback, Object result, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 2:
                if (((BaseActivity) this.owner).running) {
                    ((Function1) this.callback).invoke(this.result);
                }
                return;
        }
    }
}
