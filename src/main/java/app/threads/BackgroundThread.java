package app.threads;

import kotlin.jvm.functions.Function0;

/**
 * A thread that runs one Function0 (BaseActivity.runInBackground hands it a DeferredTask in mode 4).
 */
public final class BackgroundThread extends Thread {
    public final Function0 block;

    public BackgroundThread(Function0 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        this.block.invoke();
    }
}
