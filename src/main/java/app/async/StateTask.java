/*
 * Callbacks that hold a single captured object and choose their behaviour by kind, mostly handling
 * Outcome results on activities or mapping a Server to an updated copy. Outcome cases test error
 * and value separately: success updates the activity's state, and failure shows a message built by
 * errorMessage. Several cases update shared objects, such as the activity's job id or
 * serversList.loading, or schedule the next poll through a handler. Server-mapping cases return a
 * new Server from copyWith or mergeWith and leave the input unchanged. Kinds outside 1 to 12 end
 * in an IllegalArgumentException.
 */
package app.async;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.ViewGroup;

import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;
import com.telsavex.phone.PanelActivity;
import com.telsavex.phone.StatusActivity;

import app.actions.ActionRunnable;
import app.actions.BucketScreen;
import app.actions.DeferredTask;
import app.devicekey.BaseActivity;
import app.devicekey.Line;
import app.devicekey.RelayManager;
import app.devicekey.Server;
import app.devicekey.StatusTask;
import app.messaging.Outcome;
import app.messaging.SignedRemote;
import app.messaging.TaskRunnable;
import app.pairing.PairingUtils;
import app.relay.EndpointCandidate;
import app.relay.Event;
import app.relay.EventsPage;
import app.relay.Session;
import app.relay.Severity;
import app.relay.Step;
import app.relay.StatusDoc;
import app.relay.StatusItem;
import app.servers.ServersList;
import app.threads.BackgroundThread;
import app.util.AppUtils;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One Function1 per kind, with captured holding the single object that each case casts
 * to its own type.
 */
public final class StateTask implements Function1 {
    public final int kind;
    /**
     * Its type depends on kind, for example BuildActivity for 1, Function1 for 5, StatusDoc for
     * 11. Passing the wrong type makes the cast in invoke fail.
     */
    public final Object captured;

    public StateTask(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object input) {
        Object captured = this.captured;
        switch (this.kind) {
            case 1:
                BuildActivity buildActivity = (BuildActivity) captured;
                Outcome buildResult = (Outcome) input;
                Object jobValue = buildResult.value;
                // The new job id is stored before loadContent runs. ActionTask's build case
                // compares against this id, so polls for older jobs are then ignored.
                if (buildResult.error == null) {
                    buildActivity.job = (String) jobValue;
                    buildActivity.loadContent();
                }
                Throwable buildFailure = buildResult.error;
                if (buildFailure != null) {
                    buildActivity.showTitledMessage(buildActivity.getString(R.string.build_start_failed), buildActivity.errorMessage(buildFailure));
                }
                return Unit.INSTANCE;
            case 2:
                BaseActivity activity = (app.actions.BaseActivity) captured;
                Throwable error = (Throwable) input;
                Intrinsics.checkNotNullParameter(error, "it");
                // Maps a throwable to the text the activity would show for it, and returns that
                // string as the result.
                return activity.errorMessage(error);
            case 3:
                MainActivity mainActivity = (MainActivity) captured;
                int position = ((Integer) input).intValue();
                ArrayList sections = mainActivity.sections;
                ViewGroup contentFrame = mainActivity.content;
                // content must already be initialized, or an UninitializedPropertyAccessException
                // is thrown. position must be a valid index into sections.
                if (contentFrame != null) {
                    contentFrame.removeAllViews();
                    ViewGroup currentFrame = mainActivity.content;
                    if (currentFrame != null) {
                        currentFrame.addView(((BucketScreen) sections.get(position)).root);
                        BucketScreen bucketScreen = (BucketScreen) sections.get(position);
                        // The chosen section's root replaces whatever the frame held, and the
                        // section then loads data for the preferred server id.
                        bucketScreen.load(PairingUtils.getPreferredServerId(mainActivity));
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("content");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("content");
                throw null;
            case 4:
                Server server = (Server) input;
                Intrinsics.checkNotNullParameter(server, "it");
                // Returns the server merged with the captured SignedRemote.
                return server.mergeWith((SignedRemote) captured);
            case 5:
                Function1 callback = (Function1) captured;
                Iterable<Step> steps = (List) input;
                Intrinsics.checkNotNullParameter(steps, "steps");
                // Each step becomes a Line of endpoint authority, rank, total and outcome. The
                // whole list is handed to the callback at once.
                ArrayList lines = new ArrayList(CollectionsKt.collectionSizeOrDefault(steps, 10));
                for (Step step : steps) {
                    // The cast assumes each step's candidate item is an EndpointCandidate.
                    lines.add(new Line(((EndpointCandidate) step.cand.item).authority(), step.cand.rank, step.total, step.outcome));
                }
                callback.invoke(lines);
                return Unit.INSTANCE;
            case 6:
                EventsPage eventsPage = (EventsPage) captured;
                Server eventServer = (Server) input;
                Intrinsics.checkNotNullParameter(eventServer, "it");
                // Returns a copy of the server that carries the events page's cursor, with nulls
                // and zeros in the other value parameters.
                return Server.copyWith(eventServer, null, null, null, null, null, null, null, 0, eventsPage.cursor, false, null, 0L, 2080767);
            case 7:
                PairActivity pairActivity = (PairActivity) captured;
                Outcome pairResult = (Outcome) input;
                // The progress indicator is hidden before the outcome is checked, so it goes away
                // on success and on failure alike.
                pairActivity.setProgressVisible(false);
                Object pairValue = pairResult.value;
                Throwable pairFailure = pairResult.error;
                if (pairFailure != null) {
                    pairActivity.setStatus(pairActivity.errorMessage(pairFailure), true);
                }
                if (pairFailure == null) {
                    Server pairedServer = (Server) pairValue;
                    // From API 33, POST_NOTIFICATIONS is a runtime permission. Below that, or when
                    // already granted, setup finishes at once. Request code 7 identifies this
                    // request in the permission callback.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || pairActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        pairActivity.setupNotificationsAndFinish();
                    } else {
                        pairActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
                    }
                }
                return Unit.INSTANCE;
            case 8:
                PanelActivity panelActivity = (PanelActivity) captured;
                Outcome panelResult = (Outcome) input;
                Object panelValue = panelResult.value;
                Throwable panelFailure = panelResult.error;
                if (panelFailure != null) {
                    RelayManager relayManager = RelayManager.INSTANCE;
                    String serverId = panelActivity.serverId;
                    // serverId must be set before a result arrives. If it is null, an
                    // UninitializedPropertyAccessException is thrown before any failure handling.
                    if (serverId == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("serverId");
                        throw null;
                    }
                    // The failure goes to the relay manager for this server first, and only then
                    // is the error shown on screen.
                    relayManager.handleFailure(serverId, panelFailure);
                    panelActivity.showError(panelActivity.errorMessage(panelFailure));
                }
                if (panelFailure == null) {
                    Pair pair = (Pair) panelValue;
                    String baseUrl = (String) pair.getFirst();
                    Session session = (Session) pair.getSecond();
                    String origin = AppUtils.extractOrigin(baseUrl);
                    // If no origin can be extracted from baseUrl, checkNotNull throws a
                    // NullPointerException and the page is never loaded.
                    Intrinsics.checkNotNull(origin);
                    panelActivity.ownAddresses = CollectionsKt.listOf(baseUrl);
                    String pathExtra = panelActivity.getIntent().getStringExtra("path");
                    String requestedPath;
                    if (pathExtra != null) {
                        requestedPath = AppUtils.sanitizePath(pathExtra);
                    } else {
                        requestedPath = "";
                    }
                    // A sanitized path extra wins over the session default. For example, with no
                    // extra and session start "/home/", the start path is "home/", because only
                    // leading slashes are trimmed.
                    String startPath = requestedPath.length() == 0 ? StringsKt.trimStart(session.start, '/') : requestedPath;
                    RelayManager relay = RelayManager.INSTANCE;
                    boolean isLoopbackAddress = relay.isLoopbackAddress(baseUrl);
                    // For example, cookie "sid" with value "abc" gives "sid=abc; Path=/; HttpOnly;
                    // SameSite=Lax; Secure". Addresses accepted by isLoopbackAddress get no Secure
                    // attribute.
                    PanelActivity.setCookies(origin, CollectionsKt.listOf(session.cookie + "=" + session.value + "; Path=/; HttpOnly; SameSite=Lax" + (isLoopbackAddress ? "" : "; Secure")), isLoopbackAddress, new DeferredTask(panelActivity, origin, startPath, 3));
                }
                return Unit.INSTANCE;
            case 9:
                Context context = (Context) captured;
                String text = (String) input;
                // A null string throws a NullPointerException here, so no background thread is
                // started.
                Intrinsics.checkNotNull(text);
                // The work runs on a new BackgroundThread, not on the caller's thread.
                new BackgroundThread(new ActionRunnable(19, context, text)).start();
                return Unit.INSTANCE;
            case 10:
                ServersList serversList = (ServersList) captured;
                Outcome loadResult = (Outcome) input;
                // The outcome is not read, so success and failure both clear loading and reload
                // the list.
                serversList.loading = false;
                serversList.reload();
                return Unit.INSTANCE;
            case 11:
                StatusDoc statusDoc = (StatusDoc) captured;
                Server statusServer = (Server) input;
                Intrinsics.checkNotNullParameter(statusServer, "it");
                ArrayList items = statusDoc.items;
                // the worst item state decides the server state
                Severity severity = Severity.OK;
                // A first pass looks for ERROR, and a second pass runs only if none was found. For
                // example, OK, WARN, ERROR gives ERROR, and OK, WARN gives WARN. An empty list
                // keeps OK.
                int size = items.size();
                for (int index = 0; index < size; index++) {
                    if (((StatusItem) items.get(index)).state == Severity.ERROR) {
                        severity = Severity.ERROR;
                        break;
                    }
                }
                if (severity != Severity.ERROR) {
                    for (int index = 0; index < size; index++) {
                        if (((StatusItem) items.get(index)).state == Severity.WARN) {
                            severity = Severity.WARN;
                            break;
                        }
                    }
                }
                // Locale.ROOT keeps the lowercasing the same on every device locale, so WARN
                // always becomes "warn".
                String lastState = severity.name().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lastState, "toLowerCase(...)");
                // The copy records the derived state together with the current time in
                // milliseconds.
                return Server.copyWith(statusServer, null, null, null, null, null, null, null, 0, null, false, lastState, System.currentTimeMillis(), 1900543);
            case 12:
                StatusActivity statusActivity = (StatusActivity) captured;
                Outcome statusResult = (Outcome) input;
                Unit unit = Unit.INSTANCE;
                // On success the new document replaces the status and clears the error. On failure
                // the previous status stays and only the error text is set, so renderContent can
                // show both.
                statusActivity.refreshing = false;
                Object statusValue = statusResult.value;
                if (statusResult.error == null) {
                    statusActivity.status = (StatusDoc) statusValue;
                    statusActivity.error = null;
                }
                Throwable statusFailure = statusResult.error;
                if (statusFailure != null) {
                    statusActivity.error = statusActivity.errorMessage(statusFailure);
                }
                statusActivity.renderContent();
                // A refresh is always scheduled 15000 ms later, whatever the outcome, so polling
                // continues after an error.
                statusActivity.handler.postDelayed(new TaskRunnable(6, statusActivity, new StatusTask(statusActivity, 6)), 15000L);
                return unit;
        }
        // Reached only for kinds with no case above. The message names the bad kind.
        throw new IllegalArgumentException("StateTask " + this.kind);
    }
}
