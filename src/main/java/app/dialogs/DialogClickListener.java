/*
 * Answers a dialog button press by kind and ignores which button was pressed. Target must match
 * the kind's cast, a Function0 for 1 and an Activity for 2, and other kinds do nothing.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import kotlin.jvm.functions.Function0;

/**
 * Dialog buttons by kind: 1 runs a Function0 (BaseActivity.showConfirmDialog), 2 finishes the
 * activity.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 1:
                ((Function0) this.target).invoke();
                return;
            case 2:
                ((Activity) this.target).finish();
                return;
        }
    }
}
