/*
 * Runs when a dialog is cancelled and acts on target by kind; kind 1 casts target to an Activity
 * and finishes it, and any other kind does nothing.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog cancels by kind: 1 finishes the activity.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public DialogCancelListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 1:
                ((Activity) this.target).finish();
                return;
        }
    }
}
