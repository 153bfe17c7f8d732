/*
 * A no-argument callback bound to one activity; its kind picks between closing the activity and
 * calling loadContent on it again. Both branches return Unit, as Function0 callers expect.
 */
package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// kind 0 closes the activity, other kinds reload its content
public final class FinishOrRefreshAction implements Function0 {
    public final int kind;
    public final BaseActivity activity;

    public FinishOrRefreshAction(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                activity.finish();
                break;
            default:
                activity.loadContent();
                break;
        }
        return Unit.INSTANCE;
    }
}
