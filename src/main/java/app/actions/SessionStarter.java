package app.actions;

import com.telsavex.bucketcode.NewSessionActivity;

import app.devicekey.RelayManager;
import app.relay.StartRequest;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Two-step starter. Mode 0 runs a mode-1 copy of itself in the background, and that copy creates the
 * shell terminal through the relay for the activity's server id.
 */
public final class SessionStarter implements Function0 {
    public final int mode;
    public final NewSessionActivity activity;
    public final String environment;
    public final String folder;

    public SessionStarter(NewSessionActivity activity, String environment, String folder, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.environment = environment;
        this.folder = folder;
    }

    @Override
    public final Object invoke() {
        NewSessionActivity newSessionActivity = this.activity;
        switch (this.mode) {
            case 0:
                // The mode-1 copy keeps the same environment and folder, so the terminal request
                // uses them.
                newSessionActivity.runInBackground(new SessionStarter(newSessionActivity, this.environment, this.folder, 1), new SessionLoader(newSessionActivity, 1));
                return Unit.INSTANCE;
            default:
                return RelayManager.INSTANCE.createApiClient(newSessionActivity, newSessionActivity.getServer()).startTerminal(new StartRequest(56, this.environment, "shell", this.folder, null));
        }
    }
}
