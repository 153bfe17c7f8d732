/*
 * Base for the app's activities: it supplies a ViewFactory created in onCreate, a main-thread
 * Handler, a running flag cleared in onDestroy, and helpers for dialogs, error text and background
 * work. Subclasses must call super.onCreate before using getUi, because ui is assigned only there.
 * errorMessage turns a PairingException, an ApiException or any other throwable into display text
 * that callers can pass to showMessage or showTitledMessage. runInBackground hands an action and a
 * callback, together with this activity, to a DeferredTask run on a new BackgroundThread. show
 * installs a content view that handles window insets.
 */
package app.devicekey;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.telsavex.bucketcode.R;

import app.actions.DeferredTask;
import app.collections.HttpUtils;
import app.dialogs.DialogClickListener;
import app.dialogs.InsetsListener;
import app.relay.ApiException;
import app.relay.PairingException;
import app.text.StringFormatter;
import app.threads.BackgroundThread;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class BaseActivity extends Activity {
    /**
     * Assigned in onCreate and read through getUi, which throws while it is still null.
     */
    public ViewFactory ui;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread, whichever thread
     * posts it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts true. It is volatile so that the false written in onDestroy is seen by any other
     * thread that reads it.
     */
    public volatile boolean running = true;

    /**
     * Builds a themed dialog whose positive button runs action through a DialogClickListener and
     * whose Cancel button only dismisses the dialog. A null message leaves a dialog with just a
     * title and the buttons.
     */
    public final void showConfirmDialog(CharSequence title, CharSequence message, CharSequence positiveLabel, Function0 action) {
        Intrinsics.checkNotNullParameter(title, "title");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Phone_Dialog).setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(positiveLabel, new DialogClickListener(1, action)).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreate has set ui.
     */
    public final ViewFactory getUi() {
        ViewFactory viewFactory = this.ui;
        if (viewFactory != null) {
            return viewFactory;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ui");
        throw null;
    }

    public final void showMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        new AlertDialog.Builder(this, R.style.Theme_Phone_Dialog).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public final void showTitledMessage(String title, String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        new AlertDialog.Builder(this, R.style.Theme_Phone_Dialog).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Picks the display text by type: a PairingException by its kind, an ApiException by its
     * status code and message, and anything else by its message inside the err_other template.
     */
    public final String errorMessage(Throwable error) {
        String text;
        int resId;
        Intrinsics.checkNotNullParameter(error, "e");
        if (error instanceof PairingException) {
            PairingException pairingException = (PairingException) error;
            // Keyed by ordinal, so reordering or inserting PairError kinds changes which text
            // is shown. An unknown ordinal throws NoWhenBranchMatchedException.
            switch (pairingException.kind.ordinal()) {
                case 0:
                    resId = R.string.err_unreachable;
                    text = getString(resId);
                    break;
                case 1:
                    resId = R.string.err_certificate;
                    text = getString(resId);
                    break;
                case 2:
                    resId = R.string.err_code;
                    text = getString(resId);
                    break;
                case 3:
                    resId = R.string.err_unpaired;
                    text = getString(resId);
                    break;
                case 4:
                    resId = R.string.err_limited;
                    text = getString(resId);
                    break;
                case 5:
                    resId = R.string.err_busy;
                    text = getString(resId);
                    break;
                case 6:
                case 7:
                    // Kinds 6 and 7 share this branch. An empty detail is replaced by text built
                    // from the numeric code with the "HTTP " prefix, and the result is put into
                    // err_other.
                    String detail = pairingException.detail;
                    if (detail.length() == 0) {
                        detail = StringFormatter.withPrefix(pairingException.code, "HTTP ");
                    }
                    text = getString(R.string.err_other, new Object[]{detail});
                    break;
                case 8:
                    resId = R.string.err_lan;
                    text = getString(resId);
                    break;
                case 9:
                    resId = R.string.err_full;
                    text = getString(resId);
                    break;
                case 10:
                    // HttpUtils.selectByVariant decides which of the two resource ids is used.
                    resId = HttpUtils.selectByVariant(R.string.err_not_server_bucketcode, R.string.err_not_server_reportico);
                    text = getString(resId);
                    break;
                case 11:
                    resId = R.string.err_no_action;
                    text = getString(resId);
                    break;
                case 12:
                    resId = R.string.err_no_tiles;
                    text = getString(resId);
                    break;
                case 13:
                    resId = R.string.err_no_tile;
                    text = getString(resId);
                    break;
                case 14:
                    resId = R.string.err_tile_port;
                    text = getString(resId);
                    break;
                case 15:
                    resId = R.string.err_no_send;
                    text = getString(resId);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else if (error instanceof ApiException) {
            ApiException apiException = (ApiException) error;
            String apiMessage = apiException.message;
            int code = apiException.code;
            // A zero code skips this block and falls through to err_unreachable below.
            if (code != 0) {
                // A message other than the generic "HTTP <code>" form is returned as it is. For
                // example, code 500 with the message "HTTP 500" continues, misses the 403 and 404
                // cases, and yields err_api_status filled with "500".
                if (!Intrinsics.areEqual(apiMessage, "HTTP " + code)) {
                    return apiMessage;
                }
                if (code == 403) {
                    return getString(R.string.err_api_forbidden);
                }
                if (code == 404) {
                    return getString(R.string.err_api_not_found);
                }
                String statusText = getString(R.string.err_api_status, String.valueOf(code));
                Intrinsics.checkNotNullExpressionValue(statusText, "getString(...)");
                return statusText;
            }
            text = getString(R.string.err_unreachable);
        } else {
            String message = error.getMessage();
            // With no message, the simple class name stands in; an IOException built without a
            // message is shown as "IOException" inside err_other.
            if (message == null) {
                message = error.getClass().getSimpleName();
            }
            text = getString(R.string.err_other, new Object[]{message});
        }
        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        return text;
    }

    /**
     * Each call starts a new BackgroundThread. The action, this activity, the callback and a fixed
     * 4 are handed to DeferredTask.
     */
    public final void runInBackground(Function0 action, Function1 callback) {
        DeferredTask deferredTask = new DeferredTask(action, this, callback, 4);
        new BackgroundThread(deferredTask).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created right after super.onCreate, so subclasses can call getUi as soon as their own
        // super.onCreate call returns.
        this.ui = new ViewFactory(this);
        RelayManager.setLanguage(this);
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so any thread reading running sees false from here on.
        this.running = false;
        super.onDestroy();
    }

    /**
     * The listener is attached before setContentView and insets are requested after it, so the
     * root gets an insets dispatch once it is in the window.
     */
    public final void show(View root) {
        Intrinsics.checkNotNullParameter(root, "root");
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        setContentView(root);
        root.requestApplyInsets();
    }
}
