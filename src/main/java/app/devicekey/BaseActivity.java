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

/**
 * Base for activities: dialogs, error texts, background work and inset handling.
 */
public abstract class BaseActivity extends Activity {
    public ViewFactory ui;
    /**
     * Bound to the main looper so posted work runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the false written in onDestroy is visible to other threads.
     */
    public volatile boolean running = true;

    /**
     * The message is optional. The negative button only dismisses the dialog.
     */
    public final void showConfirmDialog(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, Function0 action) {
        Intrinsics.checkNotNullParameter(charSequence, "title");
        AlertDialog.Builder title = new AlertDialog.Builder(this, R.style.Theme_Phone_Dialog).setTitle(charSequence);
        if (charSequence2 != null) {
            title.setMessage(charSequence2);
        }
        title.setPositiveButton(charSequence3, new DialogClickListener(1, action)).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Throws if called before onCreate has assigned ui.
     */
    public final ViewFactory getUi() {
        ViewFactory viewFactory = this.ui;
        if (viewFactory != null) {
            return viewFactory;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ui");
        throw null;
    }

    public final void showMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        new AlertDialog.Builder(this, R.style.Theme_Phone_Dialog).setMessage(str).setPositiveButton(R.string.ok, null).show();
    }

    public final void showTitledMessage(String str, String str2) {
        Intrinsics.checkNotNullParameter(str2, "message");
        new AlertDialog.Builder(this, R.style.Theme_Phone_Dialog).setTitle(str).setMessage(str2).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Maps an exception to user-facing text and never returns null.
     */
    public final String errorMessage(Throwable th) {
        String string;
        int i;
        Intrinsics.checkNotNullParameter(th, "e");
        if (th instanceof PairingException) {
            PairingException relayException = (PairingException) th;
            // Keyed by ordinal, so reordering or inserting PairError kinds changes which text
            // is shown. An unknown ordinal throws NoWhenBranchMatchedException.
            switch (relayException.kind.ordinal()) {
                case 0:
                    i = R.string.err_unreachable;
                    string = getString(i);
                    break;
                case 1:
                    i = R.string.err_certificate;
                    string = getString(i);
                    break;
                case 2:
                    i = R.string.err_code;
                    string = getString(i);
                    break;
                case 3:
                    i = R.string.err_unpaired;
                    string = getString(i);
                    break;
                case 4:
                    i = R.string.err_limited;
                    string = getString(i);
                    break;
                case 5:
                    i = R.string.err_busy;
                    string = getString(i);
                    break;
                case 6:
                case 7:
                    String str = relayException.detail;
                    // An empty detail falls back to text built from the code with an "HTTP "
                    // prefix.
                    if (str.length() == 0) {
                        str = StringFormatter.withPrefix(relayException.code, "HTTP ");
                    }
                    string = getString(R.string.err_other, new Object[]{str});
                    break;
                case 8:
                    i = R.string.err_lan;
                    string = getString(i);
                    break;
                case 9:
                    i = R.string.err_full;
                    string = getString(i);
                    break;
                case 10:
                    i = HttpUtils.selectByVariant(R.string.err_not_server_bucketcode, R.string.err_not_server_reportico);
                    string = getString(i);
                    break;
                case 11:
                    i = R.string.err_no_action;
                    string = getString(i);
                    break;
                case 12:
                    i = R.string.err_no_tiles;
                    string = getString(i);
                    break;
                case 13:
                    i = R.string.err_no_tile;
                    string = getString(i);
                    break;
                case 14:
                    i = R.string.err_tile_port;
                    string = getString(i);
                    break;
                case 15:
                    i = R.string.err_no_send;
                    string = getString(i);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else if (th instanceof ApiException) {
            ApiException apiException = (ApiException) th;
            String str2 = apiException.message;
            int i2 = apiException.code;
            // Code 0 falls through to the unreachable text.
            if (i2 != 0) {
                // A message other than the plain "HTTP <code>" is server-provided and shown as-is.
                // For example, "HTTP 500" becomes err_api_status with "500".
                if (!Intrinsics.areEqual(str2, "HTTP " + i2)) {
                    return str2;
                }
                if (i2 == 403) {
                    return getString(R.string.err_api_forbidden);
                }
                if (i2 == 404) {
                    return getString(R.string.err_api_not_found);
                }
                String string2 = getString(R.string.err_api_status, String.valueOf(i2));
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                return string2;
            }
            string = getString(R.string.err_unreachable);
        } else {
            String message = th.getMessage();
            // Without a message, the class's simple name is shown instead.
            if (message == null) {
                message = th.getClass().getSimpleName();
            }
            string = getString(R.string.err_other, new Object[]{message});
        }
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public final void runInBackground(Function0 action, Function1 callback) {
        // Each call starts its own thread; there is no pool or queue.
        DeferredTask deferredTask = new DeferredTask(action, this, callback, 4);
        new BackgroundThread(deferredTask).start();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Assigned right after super.onCreate so getUi works for subclasses from their own
        // onCreate onward.
        this.ui = new ViewFactory(this);
        RelayManager relayManager = RelayManager.INSTANCE;
        RelayManager.setLanguage(this);
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so background work can see the activity is going away.
        this.running = false;
        super.onDestroy();
    }

    public final void show(View view) {
        Intrinsics.checkNotNullParameter(view, "root");
        // The listener is attached before the view is shown. requestApplyInsets then makes sure it
        // receives the current insets.
        view.setOnApplyWindowInsetsListener(new InsetsListener());
        setContentView(view);
        view.requestApplyInsets();
    }
}
