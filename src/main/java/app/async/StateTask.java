package app.async;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.MainActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;
import com.telsavex.phone.PanelActivity;
import com.telsavex.phone.StatusActivity;

import app.actions.ActionRunnable;
import app.actions.BucketActivity;
import app.actions.BucketScreen;
import app.actions.DeferredTask;
import app.collections.AppSupport;
import app.devicekey.BaseActivity;
import app.devicekey.Line;
import app.devicekey.RelayManager;
import app.devicekey.Server;
import app.devicekey.StatusTask;
import app.messaging.PinStore;
import app.messaging.TaskRunnable;
import app.pairing.PairingUtils;
import app.relay.Endpoint2;
import app.relay.Event;
import app.relay.EventsPage;
import app.relay.Session;
import app.relay.Severity;
import app.relay.Step;
import app.relay.StatusDoc;
import app.relay.StatusItem;
import app.servers.ServersList;
import app.util.AppUtils;
import h4.Function1;
import i4.Intrinsics;
import v3.Failure;
import v3.Result;
import v3.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One Function1 per $r8$classId, with f$0 holding the single captured object that each case casts
 * to its own type.
 */
public final /* synthetic */ class StateTask implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ StateTask(int classId, Object captured) {
        this.$r8$classId = classId;
        this.f$0 = captured;
    }

    @Override // h4.Function1
    public final Object invoke(Object obj) {
        Object captured = this.f$0;
        switch (this.$r8$classId) {
            case 0:
                Tracker tracker = (Tracker) captured;
                r.b transaction = (r.b) obj;
                r.d_2 countKey = Tracker.countKey;
                long kept = 0;
                // Each Set-valued entry keeps only the current stamp if it holds it, and is
                // removed otherwise. The count ends up as the number of entries kept.
                for (Map.Entry entry : (Set<Map.Entry>) transaction.a().entrySet()) {
                    if (entry.getValue() instanceof Set) {
                        r.d_2 key = (r.d_2) entry.getKey();
                        Set stamps = (Set) entry.getValue();
                        String stamp = tracker.stampOf(System.currentTimeMillis());
                        if (stamps.contains(stamp)) {
                            // immutable single-element set of the current stamp
                            HashSet single = new HashSet(1);
                            Objects.requireNonNull(stamp);
                            // This cannot fail on a fresh set. The null stamp check above throws
                            // NullPointerException first.
                            if (!single.add(stamp)) {
                                throw new IllegalArgumentException("duplicate element: " + stamp);
                            }
                            transaction.d(key, Collections.unmodifiableSet(single));
                            kept++;
                            continue;
                        }
                        transaction.c(key);
                    }
                }
                // With nothing kept the count key is removed rather than stored as 0.
                if (kept == 0) {
                    transaction.c(countKey);
                } else {
                    transaction.d(countKey, Long.valueOf(kept));
                }
                return null;
            case 1:
                BuildActivity buildActivity = (BuildActivity) captured;
                Result buildResult = (Result) obj;
                int buildInit = BuildActivity.$r8$clinit;
                Object jobValue = buildResult.value;
                // On success the returned job id becomes the activity's job before content loads.
                // On failure a titled message is shown instead.
                if (!(jobValue instanceof Failure)) {
                    buildActivity.job = (String) jobValue;
                    buildActivity.loadContent();
                }
                Throwable buildFailure = Result.exceptionOrNull(jobValue);
                if (buildFailure != null) {
                    buildActivity.showTitledMessage(buildActivity.getString(R.string.build_start_failed), buildActivity.errorMessage(buildFailure));
                }
                return Unit.INSTANCE;
            case 2:
                BaseActivity activity = (BucketActivity) captured;
                Throwable error = (Throwable) obj;
                Intrinsics.checkNotNullParameter(error, "it");
                return activity.errorMessage(error);
            case 3:
                MainActivity mainActivity = (MainActivity) captured;
                int position = ((Integer) obj).intValue();
                ArrayList sections = mainActivity.sections;
                ViewGroup contentFrame = mainActivity.contentFrame;
                // The content frame must already be set, otherwise this throws for "content". The
                // position must be a valid index into sections.
                if (contentFrame != null) {
                    contentFrame.removeAllViews();
                    ViewGroup currentFrame = mainActivity.contentFrame;
                    if (currentFrame != null) {
                        currentFrame.addView(((BucketScreen) sections.get(position)).root);
                        BucketScreen bucketScreen = (BucketScreen) sections.get(position);
                        bucketScreen.load(PairingUtils.getPreferredServerId(mainActivity));
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("content");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("content");
                throw null;
            case 4:
                Server server = (Server) obj;
                Intrinsics.checkNotNullParameter(server, "it");
                return server.mergeWith((PinStore) captured);
            case 5:
                Function1 callback = (Function1) captured;
                Iterable<Step> steps = (List) obj;
                Intrinsics.checkNotNullParameter(steps, "steps");
                // Each step becomes a Line of endpoint authority, category, total and outcome. The
                // whole list is handed to the callback at once.
                ArrayList lines = new ArrayList(w3.i_2.J(steps));
                for (Step step : steps) {
                    lines.add(new Line(((Endpoint2) step.cand.endpoint).authority(), step.cand.category, step.total, step.outcome));
                }
                callback.invoke(lines);
                return Unit.INSTANCE;
            case 6:
                EventsPage eventsPage = (EventsPage) captured;
                Server eventServer = (Server) obj;
                Intrinsics.checkNotNullParameter(eventServer, "it");
                // Returns a copy of the server built with the page's cursor.
                return Server.copyWith$default(eventServer, null, null, null, null, null, null, null, 0, eventsPage.cursor, false, null, 0L, 2080767);
            case 7:
                PairActivity pairActivity = (PairActivity) captured;
                Result pairResult = (Result) obj;
                int pairInit = PairActivity.$r8$clinit;
                // Progress is hidden whether pairing succeeded or failed.
                pairActivity.setProgressVisible(false);
                Object pairValue = pairResult.value;
                Throwable pairFailure = Result.exceptionOrNull(pairValue);
                if (pairFailure != null) {
                    pairActivity.setStatus(pairActivity.errorMessage(pairFailure), true);
                }
                if (!(pairValue instanceof Failure)) {
                    Server pairedServer = (Server) pairValue;
                    // From API 33, POST_NOTIFICATIONS is a runtime permission. Below that, or when
                    // already granted (0), setup finishes at once. Request code 7 identifies this
                    // request in the permission callback.
                    if (Build.VERSION.SDK_INT < 33 || pairActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                        pairActivity.setupNotificationsAndFinish();
                    } else {
                        pairActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
                    }
                }
                return Unit.INSTANCE;
            case 8:
                PanelActivity panelActivity = (PanelActivity) captured;
                Result panelResult = (Result) obj;
                int panelInit = PanelActivity.$r8$clinit;
                Object panelValue = panelResult.value;
                Throwable panelFailure = Result.exceptionOrNull(panelValue);
                if (panelFailure != null) {
                    RelayManager relayManager = RelayManager.INSTANCE;
                    String serverId = panelActivity.serverId;
                    // The failure is reported to RelayManager with the server id, so serverId must
                    // be set by now.
                    if (serverId == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("serverId");
                        throw null;
                    }
                    relayManager.handleFailure(serverId, panelFailure);
                    panelActivity.showError(panelActivity.errorMessage(panelFailure));
                }
                if (!(panelValue instanceof Failure)) {
                    v3.c pair = (v3.c) panelValue;
                    String baseUrl = (String) pair.b;
                    Session session = (Session) pair.c;
                    String origin = AppUtils.extractOrigin(baseUrl);
                    // The base URL must yield an origin; the cookie is set for that origin.
                    Intrinsics.checkNotNull(origin);
                    panelActivity.pendingCookies = AppSupport.singletonOf(baseUrl);
                    String stringExtra = panelActivity.getIntent().getStringExtra("path");
                    String requestedPath;
                    if (stringExtra != null) {
                        m4.e_2 linkPattern = Event.LINK_PATTERN;
                        requestedPath = AppUtils.sanitizePath(stringExtra);
                    } else {
                        requestedPath = "";
                    }
                    // A non-empty sanitized "path" extra takes priority. Otherwise the start path
                    // comes from session.start.
                    String startPath = requestedPath.length() == 0 ? m4.f_2.k0(session.start, '/') : requestedPath;
                    RelayManager relay = RelayManager.INSTANCE;
                    boolean isBypassAddress = RelayManager.isBypassAddress(baseUrl);
                    // For example, cookie "sid" with value "abc" gives "sid=abc; Path=/; HttpOnly;
                    // SameSite=Lax; Secure". Addresses accepted by isBypassAddress get no Secure
                    // attribute.
                    PanelActivity.setCookies(origin, AppSupport.singletonOf(session.cookie + "=" + session.value + "; Path=/; HttpOnly; SameSite=Lax" + (isBypassAddress ? "" : "; Secure")), isBypassAddress, new DeferredTask(panelActivity, origin, startPath, 3));
                }
                return Unit.INSTANCE;
            case 9:
                Context context = (Context) captured;
                String text = (String) obj;
                Intrinsics.checkNotNull(text);
                new y3.a_2(new ActionRunnable(19, context, text)).start();
                return Unit.INSTANCE;
            case 10:
                ServersList serversList = (ServersList) captured;
                Result loadResult = (Result) obj;
                // The result is ignored. The list reloads with loading cleared either way.
                serversList.loading = false;
                serversList.reload();
                return Unit.INSTANCE;
            case 11:
                StatusDoc statusDoc = (StatusDoc) captured;
                Server statusServer = (Server) obj;
                Intrinsics.checkNotNullParameter(statusServer, "it");
                ArrayList items = statusDoc.items;
                // the worst item state decides the server state
                Severity severity = Severity.OK;
                int size = items.size();
                for (int index = 0; index < size; index++) {
                    // An ERROR anywhere beats any WARN. An empty list stays OK.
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
                // Locale.ROOT keeps the stored value as "ok", "warn" or "error" regardless of
                // device locale. The check time is set to now.
                String lowerCase = severity.name().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                return Server.copyWith$default(statusServer, null, null, null, null, null, null, null, 0, null, false, lowerCase, System.currentTimeMillis(), 1900543);
            case 12:
                StatusActivity statusActivity = (StatusActivity) captured;
                Result statusResult = (Result) obj;
                Unit unit = Unit.INSTANCE;
                // A failure keeps the previous status and only sets the error. Either way the view
                // is re-rendered and another refresh is scheduled in 15000 ms.
                statusActivity.refreshing = false;
                Object statusValue = statusResult.value;
                if (!(statusValue instanceof Failure)) {
                    statusActivity.status = (StatusDoc) statusValue;
                    statusActivity.error = null;
                }
                Throwable statusFailure = Result.exceptionOrNull(statusValue);
                if (statusFailure != null) {
                    statusActivity.error = statusActivity.errorMessage(statusFailure);
                }
                statusActivity.renderContent();
                statusActivity.handler.postDelayed(new TaskRunnable(6, statusActivity, new StatusTask(statusActivity, 6)), 15000L);
                return unit;
            case 13:
                v4.c completion = (v4.c) captured;
                // The throwable is ignored.
                Throwable cause = (Throwable) obj;
                completion.e(null);
                return Unit.INSTANCE;
            default:
                w3.c collection = (w3.c) captured;
                // A collection that contains itself prints this marker instead of recursing
                // without end.
                if (obj == collection) {
                    return "(this Collection)";
                }
                return String.valueOf(obj);
        }
    }

    /**
     * The options argument is not stored.
     */
    public /* synthetic */ StateTask(v4.c completion, v4.b options) {
        this.$r8$classId = 13;
        this.f$0 = completion;
    }
}
