/*
 * Wraps a Kotlin no-argument function as an Android click listener, so that a tap on the view runs
 * that function.
 */
package app.actions;

import android.view.View;

import com.telsavex.bucketcode.TerminalActivity;

import kotlin.jvm.functions.Function0;

/**
 * Runs the action on each click; every kind calls action.invoke() the same way.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Function0 action;

    /**
     * Both fields are set once here; action must be non-null, because onClick calls it without any
     * null check.
     */
    public ActionClickListener(Function0 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // Whatever the function returns is dropped, and anything it throws escapes from
                // onClick.
                action.invoke();
                return;
            }
            case 1: {
                action.invoke();
                return;
            }
            case 2: {
                action.invoke();
                return;
            }
            default: {
                action.invoke();
                return;
            }
        }
    }
}
