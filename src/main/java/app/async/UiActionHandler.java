/*
 * Dispatches on an integer kind to one of five UI callbacks: opening a terminal after a session
 * start, filling the new-session screen with folder entries, adjusting a server record with a
 * session's routable addresses, reporting a status action's result, and reacting to a reachability
 * check after unpairing. The receiver and argument are fixed at construction and give the context,
 * while the input passed to invoke carries the asynchronous result. Kind 3 returns a possibly
 * changed Server, so its caller must use the return value; every other kind returns Unit.
 */
package app.async;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.NewSessionActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.bucketcode.TerminalActivity;
import com.telsavex.phone.StatusActivity;

import app.actions.SessionStarter;
import app.actions.TerminalScreen;
import app.devicekey.RelayManager;
import app.devicekey.Server;
import app.devicekey.ViewFactory;
import app.messaging.Outcome;
import app.messaging.SignedRemote;
import app.collections.HttpUtils;
import app.relay.ActionResult;
import app.relay.Address;
import app.relay.RelayUtil;
import app.relay.Session;
import app.relay.StatusAction;
import app.relay.TermSession;
import app.util.AppUtils;

import app.dialogs.DialogCancelListener;
import app.dialogs.DialogClickListener;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds one callback. If the receiver and argument do not have the types that the
 * kind's branch casts to, invoke throws ClassCastException when it runs.
 */
public final class UiActionHandler implements Function1 {
    /**
     * Values 1 to 4 select their own branch; any other value falls to the default branch, which
     * handles the unpair reachability result.
     */
    public final int kind;
    public final Object receiver;
    public final Object argument;

    public UiActionHandler(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    // Each kind is a separate callback; the types of receiver and argument depend on it.
    @Override
    public final Object invoke(Object input) {
        int kind = this.kind;
        Object argument = this.argument;
        Object receiver = this.receiver;
        // Only kind 4 assigns this.
        String message = null;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 1:
                TerminalScreen terminalScreen = (TerminalScreen) receiver;
                String target = (String) argument;
                // The outcome is either a result or a failure. Each of the two blocks below
                // handles only one of these.
                Outcome startOutcome = (Outcome) input;
                Object startValue = startOutcome.value;
                if (startOutcome.error == null) {
                    TermSession termSession = (TermSession) startValue;
                    // A successful outcome with a null session opens nothing and shows no message.
                    if (termSession != null) {
                        MainActivity mainActivity = terminalScreen.activity;
                        // The terminal intent carries the target, the session id and a display
                        // name derived from the session's tool.
                        mainActivity.startActivity(AppUtils.terminalIntent(mainActivity, target, termSession.id, HttpUtils.displayName(mainActivity, termSession.tool)));
                    }
                }
                Throwable startError = startOutcome.error;
                if (startError != null) {
                    MainActivity errorActivity = terminalScreen.activity;
                    String title = errorActivity.getString(R.string.term_start_failed);
                    errorActivity.showTitledMessage(title, errorActivity.errorMessage(startError));
                }
                return unit;
            case 2:
                NewSessionActivity newSessionActivity = (NewSessionActivity) receiver;
                String environment = (String) argument;
                List folderList = (List) input;
                // The environment label and then the folder header are added before any folder
                // entry, each followed by a spacer of 6.
                newSessionActivity.getContainer().addView(newSessionActivity.getUi().createTextView(newSessionActivity.getString(R.string.term_env) + ": " + environment, 13.0f, R.color.ink_muted, true), newSessionActivity.spacer(6));
                ViewGroup contentLayout = newSessionActivity.getContainer();
                ViewFactory factory = newSessionActivity.getUi();
                String folderTitle = newSessionActivity.getString(R.string.term_folder);
                contentLayout.addView(factory.createTextView(folderTitle, 13.0f, R.color.ink_muted, true), newSessionActivity.spacer(6));
                Iterable folders = folderList;
                // An empty list is replaced by two default folders, so the screen always shows at
                // least two entries.
                if (folderList.isEmpty()) {
                    folders = CollectionsKt.listOf(new String[]{"/root", "/projects"});
                }
                Iterator folderIterator = folders.iterator();
                while (folderIterator.hasNext()) {
                    String folder = (String) folderIterator.next();
                    // "/root" gets a null subtitle, and every other folder shows its path as the
                    // subtitle; tapping an entry starts a session through SessionStarter for this
                    // environment and folder.
                    newSessionActivity.getContainer().addView(newSessionActivity.getUi().createListItem(HttpUtils.resolveHomeDir(newSessionActivity, folder), folder.equals("/root") ? null : folder, Integer.valueOf(R.drawable.ic_folder), R.color.accent, null, new SessionStarter(newSessionActivity, environment, folder, 0)), newSessionActivity.spacer(8));
                }
                return unit;
            case 3:
                Session session = (Session) receiver;
                String serverAddress = (String) argument;
                Server server = (Server) input;
                List<Address> serverAddresses = server.addresses;
                List<Address> sessionAddresses = session.addresses;
                ArrayList routable = new ArrayList();
                Iterator addressIterator = sessionAddresses.iterator();
                while (addressIterator.hasNext()) {
                    Object next = addressIterator.next();
                    Address address = (Address) next;
                    String host = RelayUtil.hostOf(address.url);
                    // An address whose host cannot be extracted counts as not routable and is
                    // dropped.
                    boolean isRoutableHost = host != null ? RelayUtil.isRoutableHost(host) : false;
                    if (isRoutableHost) {
                        routable.add(next);
                    }
                }
                // Host pins are merged only when some routable address exists and the server
                // address is not a loopback address. Otherwise the server passes through unchanged.
                if (!routable.isEmpty() && !RelayManager.INSTANCE.isLoopbackAddress(serverAddress)) {
                    // When this branch runs, server.addresses must be non-empty, since
                    // CollectionsKt.first throws on an empty list. The merged pins come from the
                    // first server address's url and pin plus the routable session addresses, and
                    // are passed as the first field of the copy.
                    server = Server.copyWith(server, AppUtils.mergeHostPins(((Address) CollectionsKt.first(serverAddresses)).url, ((Address) CollectionsKt.first(serverAddresses)).pin, routable), null, null, null, null, null, null, 0, null, false, null, 0L, 2097087);
                }
                SignedRemote remote = session.remote;
                // When the session has a signed remote, it is merged into the server and that
                // result is returned; otherwise the server from above is returned.
                return remote != null ? server.mergeWith(remote) : server;
            case 4:
                StatusActivity statusActivity = (StatusActivity) receiver;
                String actionTitle = ((StatusAction) argument).title;
                Outcome actionResultOutcome = (Outcome) input;
                Object actionValue = actionResultOutcome.value;
                if (actionResultOutcome.error == null) {
                    ActionResult actionResult = (ActionResult) actionValue;
                    // On success, non-empty result text replaces the title. For example, title
                    // "Restart" with empty text shows action_done for "Restart", and text "Relay
                    // restarted" shows action_done for "Relay restarted".
                    if (actionResult.ok) {
                        if (actionResult.text.length() != 0) {
                            actionTitle = actionResult.text;
                        }
                        message = statusActivity.getString(R.string.action_done, actionTitle);
                    } else {
                        // On a reported failure, non-empty text is shown as it is; otherwise
                        // action_failed is formatted with the title.
                        message = actionResult.text.length() != 0 ? actionResult.text : statusActivity.getString(R.string.action_failed, actionTitle);
                    }
                    statusActivity.showMessage(message);
                }
                Throwable actionError = actionResultOutcome.error;
                if (actionError != null) {
                    // Here actionTitle is still the action's own title, because the success block
                    // did not run. The error text follows after a blank line.
                    statusActivity.showMessage(statusActivity.getString(R.string.action_failed, actionTitle) + "\n\n" + statusActivity.errorMessage(actionError));
                }
                // A refresh is requested after success, reported failure and error alike.
                statusActivity.requestRefresh();
                return unit;
            default:
                StatusActivity unpairActivity = (StatusActivity) receiver;
                Server pairedServer = (Server) argument;
                Outcome reachableOutcome = (Outcome) input;
                Object reachable = reachableOutcome.value;
                if (reachableOutcome.error != null) {
                    // A failed check is treated as reachable, so the activity finishes instead of
                    // warning that the server is offline.
                    reachable = Boolean.TRUE;
                }
                if (((Boolean) reachable).booleanValue()) {
                    unpairActivity.finish();
                } else {
                    // When the server is unreachable, the dialog names it by its label, and both
                    // the OK button and cancelling pass unpairActivity to their listeners.
                    new AlertDialog.Builder(unpairActivity, R.style.Theme_Phone_Dialog).setMessage(unpairActivity.getString(R.string.unpaired_offline, pairedServer.getLabel())).setPositiveButton(R.string.ok, new DialogClickListener(2, unpairActivity)).setOnCancelListener(new DialogCancelListener(1, unpairActivity)).show();
                }
                return unit;
        }
    }
}
