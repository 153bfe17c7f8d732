package app.actions;

import android.view.View;

import com.telsavex.bucketcode.TerminalActivity;

/**
 * Runs the action on each click; every kind calls action.a() the same way.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final h4.a_2 action;

    public ActionClickListener(h4.a_2 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                int i = TerminalActivity.noFlags;
                action.a();
                return;
            }
            case 1: {
                action.a();
                return;
            }
            case 2: {
                action.a();
                return;
            }
            default: {
                action.a();
                return;
            }
        }
    }
}
