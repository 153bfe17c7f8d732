package app.async;

import android.widget.TextView;

import com.telsavex.bucketcode.App;
import com.telsavex.bucketcode.BuildActivity;
import com.telsavex.bucketcode.FileActivity;
import com.telsavex.bucketcode.R;
import com.telsavex.phone.PairActivity;

import app.actions.ActivityTask;
import app.collections.AppSupport;
import app.collections.HttpUtils;
import app.messaging.TaskRunnable;
import app.pairing.PairingUtils;
import app.relay.ApiClient;
import app.relay.GitFile;
import app.relay.Job;
import app.util.AppUtils;
import h4.Function1;
import i4.Intrinsics;
import v3.Failure;
import v3.Result;
import v3.Unit;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One Function1 whose behaviour is chosen by $r8$classId; each case casts the f$ fields and the
 * argument to the types that case expects.
 */
public final /* synthetic */ class ActionTask implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;

    /**
     * Field order is owner, text, other, extra. The typed constructors below place their values
     * differently, so a case must be built with the matching field layout.
     */
    public /* synthetic */ ActionTask(Object owner, String text, String other, Object extra, int classId) {
        this.$r8$classId = classId;
        this.f$0 = owner;
        this.f$1 = text;
        this.f$2 = other;
        this.f$3 = extra;
    }

    @Override // h4.Function1
    public final Object invoke(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                Tracker tracker = (Tracker) this.f$0;
                String name = this.f$1;
                String expectedName = (String) this.f$2;
                r.d_2 key = (r.d_2) this.f$3;
                r.b transaction = (r.b) obj;
                // If this name was also the last one recorded, nothing new is counted. The entry
                // is only re-filed under key when its stored name differs from expectedName.
                if (((String) AppUtils.getValueOrDefault(transaction, Tracker.lastKey, "")).equals(name)) {
                    r.d_2 found = tracker.findEntry(transaction, name);
                    if (found != null && !found.a.equals(expectedName)) {
                        synchronized (tracker) {
                            tracker.removeEntry(transaction, name);
                            // The stored set is copied before adding, so the old value is replaced
                            // through e rather than changed in place.
                            HashSet names = new HashSet((Collection) AppUtils.getValueOrDefault(transaction, key, new HashSet()));
                            names.add(name);
                            transaction.e(key, names);
                        }
                    }
                } else {
                    long count = (Long) AppUtils.getValueOrDefault(transaction, Tracker.countKey, 0L);
                    // at the limit, drop the oldest stamp before recording the new entry
                    if (count + 1 == 30) {
                        synchronized (tracker) {
                            // The count is re-read under the lock. It is written back one lower so
                            // the increment below restores it: 29 stored becomes 28, then 29 again
                            // after the new name.
                            long currentCount = (Long) AppUtils.getValueOrDefault(transaction, Tracker.countKey, 0L);
                            String oldestName = "";
                            Set oldestSet = new HashSet();
                            String oldest = null;
                            // Every Set-valued entry is scanned. The lexically smallest stamp
                            // counts as the oldest, and on ties the first one found wins.
                            for (Map.Entry entry : (Set<Map.Entry>) transaction.a().entrySet()) {
                                if (entry.getValue() instanceof Set) {
                                    Set set = (Set) entry.getValue();
                                    for (String stamp : (Set<String>) set) {
                                        if (oldest == null || oldest.compareTo(stamp) > 0) {
                                            oldestName = ((r.d_2) entry.getKey()).a;
                                            oldestSet = set;
                                            oldest = stamp;
                                        }
                                    }
                                }
                            }
                            HashSet trimmed = new HashSet(oldestSet);
                            trimmed.remove(oldest);
                            // The trimmed set goes back under a key rebuilt from the owning
                            // entry's name.
                            transaction.e(PairingUtils.createNamed(oldestName), trimmed);
                            count = currentCount - 1;
                            transaction.d(Tracker.countKey, Long.valueOf(count));
                        }
                    }
                    // Recording the name in lastKey sends a repeat call with the same name into
                    // the first branch, so it is not counted twice.
                    HashSet names = new HashSet((Collection) AppUtils.getValueOrDefault(transaction, key, new HashSet()));
                    names.add(name);
                    transaction.e(key, names);
                    transaction.d(Tracker.countKey, Long.valueOf(count + 1));
                    transaction.d(Tracker.lastKey, name);
                }
                return null;
            case 1:
                String jobId = this.f$1;
                BuildActivity buildActivity = (BuildActivity) this.f$0;
                TextView statusView = (TextView) this.f$2;
                TextView logView = (TextView) this.f$3;
                Result buildResult = (Result) obj;
                // Results for a job that is no longer the activity's current job are ignored. A
                // stale poll then neither overwrites the views nor schedules more polls.
                if (Intrinsics.areEqual(jobId, buildActivity.job)) {
                    Object value = buildResult.value;
                    if (!(value instanceof Failure)) {
                        Job job = (Job) value;
                        String state = job.state;
                        String error = job.error;
                        String message = job.message;
                        // The message is appended after " · " only when non-empty, and the error
                        // goes on its own line. For example, running with message "step 2" and no
                        // error gives the status text plus " · step 2".
                        statusView.setText(AppSupport.getJobStatusText(buildActivity, state) + (message.length() > 0 ? " · " + message : "") + (error.length() > 0 ? "\n" + error : ""));
                        int color;
                        switch (state) {
                            case "done":
                                color = R.color.ok;
                                break;
                            case "failed":
                            case "interrupted":
                                color = R.color.danger;
                                break;
                            default:
                                color = R.color.ink;
                                break;
                        }
                        statusView.setTextColor(buildActivity.getColor(color));
                        logView.setText(job.logTail);
                        // Polling repeats every 2000 ms only while the state is queued or running.
                        // Any other state ends the loop.
                        if (PairingUtils.setOf(new String[]{"queued", "running"}).contains(state)) {
                            buildActivity.handler.postDelayed(new TaskRunnable(6, buildActivity, new ActivityTask(buildActivity, jobId, statusView, logView, 0)), 2000L);
                        }
                    }
                    // The value is either a job or a Failure, so exactly one of the two branches
                    // takes effect.
                    Throwable failure = Result.exceptionOrNull(value);
                    if (failure != null) {
                        statusView.setText(buildActivity.errorMessage(failure));
                        statusView.setTextColor(buildActivity.getColor(R.color.danger));
                    }
                }
                return Unit.INSTANCE;
            case 2:
                String repoServer = this.f$1;
                String repoName = (String) this.f$2;
                String ref = (String) this.f$0;
                String filePath = (String) this.f$3;
                ApiClient apiClient = (ApiClient) obj;
                int fileInit = FileActivity.$r8$clinit;
                Intrinsics.checkNotNullParameter(apiClient, "it");
                w4.o parser = ApiClient.parser;
                // Ref and path are percent-encoded so characters such as & or = in them stay
                // inside their own query parameter.
                Map<String, Object> response = apiClient.requestJson("GET", HttpUtils.gitRepoPath(repoServer, repoName) + "/file?ref=" + AppUtils.percentEncode(ref) + "&path=" + AppUtils.percentEncode(filePath), null);
                Object pathValue = response.get("path");
                // A missing or wrongly typed path or text becomes "".
                String path = pathValue instanceof String ? (String) pathValue : null;
                if (path == null) {
                    path = "";
                }
                Object sizeValue = response.get("size");
                // Size is read only as a Double and truncated toward zero, so 12.0 gives 12.
                // Absent or other types give 0.
                Double size = sizeValue instanceof Double ? (Double) sizeValue : null;
                long length = 0;
                if (size != null) {
                    length = (long) size.doubleValue();
                }
                Object textValue = response.get("text");
                String text = textValue instanceof String ? (String) textValue : null;
                if (text == null) {
                    text = "";
                }
                // too_large and binary are true only for an exact Boolean.TRUE. Absent or any
                // other value means false.
                return new GitFile(path, length, text, Intrinsics.areEqual(response.get("too_large"), Boolean.TRUE), Intrinsics.areEqual(response.get("binary"), Boolean.TRUE));
            default:
                PairActivity pairActivity = (PairActivity) this.f$0;
                String serverUrl = this.f$1;
                String pairingCode = (String) this.f$2;
                String deviceName = (String) this.f$3;
                Result pairResult = (Result) obj;
                int pairInit = PairActivity.$r8$clinit;
                Object pairValue = pairResult.value;
                Throwable pairFailure = Result.exceptionOrNull(pairValue);
                if (pairFailure != null) {
                    pairActivity.setProgressVisible(false);
                    pairActivity.setStatus(pairActivity.errorMessage(pairFailure), true);
                }
                if (!(pairValue instanceof Failure)) {
                    // On success the value is a number. 1 starts pairing with the current
                    // variant's identity name, 2 shows the other-app message, and anything else
                    // shows the not-a-server message.
                    int intValue = ((Number) pairValue).intValue();
                    if (intValue == 1) {
                        App app = App.instance;
                        pairActivity.startPairing(serverUrl, pairingCode, deviceName, HttpUtils.currentVariant().identity.name);
                    } else if (intValue != 2) {
                        pairActivity.setProgressVisible(false);
                        App app = App.instance;
                        pairActivity.setStatus(pairActivity.getString(HttpUtils.variantRes(R.string.err_not_server_bucketcode, R.string.err_not_server_reportico)), true);
                    } else {
                        pairActivity.setProgressVisible(false);
                        App app = App.instance;
                        pairActivity.setStatus(pairActivity.getString(HttpUtils.variantRes(R.string.err_other_app_bucketcode, R.string.err_other_app_reportico)), true);
                    }
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * ref goes into f$0 and repoServer into f$1, the layout case 2 reads.
     */
    public /* synthetic */ ActionTask(String repoServer, String repoName, String ref, String filePath) {
        this.$r8$classId = 2;
        this.f$1 = repoServer;
        this.f$2 = repoName;
        this.f$0 = ref;
        this.f$3 = filePath;
    }

    /**
     * The job id goes into f$1 and the activity into f$0, the layout case 1 reads.
     */
    public /* synthetic */ ActionTask(String jobId, BuildActivity buildActivity, TextView statusView, TextView logView) {
        this.$r8$classId = 1;
        this.f$1 = jobId;
        this.f$0 = buildActivity;
        this.f$2 = statusView;
        this.f$3 = logView;
    }
}
