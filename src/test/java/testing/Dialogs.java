package testing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.robolectric.shadows.ShadowAlertDialog;

/** Answers the app's alert dialogs. */
public final class Dialogs {
    private Dialogs() {
    }

    /** Presses the positive button of the latest alert dialog; returns that dialog. */
    public static AlertDialog confirm() {
        return confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Presses the dialog's positive button; returns the dialog. */
    public static AlertDialog confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
